/*
 * Tests the room information screen ChatView, reached from the list for a room the device member
 * is not in, or from an open room's header for a room it is in. Each test seeds the server with
 * members and rooms, acts through the screen's buttons, confirm dialogs and menus, then checks the
 * server's chatmems and chats rows, the device's local row from selectCht_chtseq, toasts, and the
 * pushes queued for other members. Covered are joining open and approval rooms, refusal by an
 * owner who blocked the device member, running one's own room (approve, rights, remove, delete),
 * and a member's mute, share, invite and leave.
 */
package com.sky.and.mania.acts.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatViewTest extends AppTest {
	/** A member's push queue on his device (FCM's), emptied; the kinds of its pushes, e.g. "CHT_DEL CHT_DEL". */
	private String pushesOf(SkyDataMap who) {
		StringBuilder sb=new StringBuilder();
		// A space goes only between kinds, so one push gives "CHT_DEL" with no leading space and
		// an empty queue gives "".
		for(SkyDataMap m : srv.takePushes("Neo_other_"+who.getAsString("NICK"))) sb.append(sb.length()>0?" ":"").append(m.getAsString("what"));
		return sb.toString();
	}

	/** The members a room's information lists. */
	private static String members(ChatView cv) {
		return listTexts((ListView)cv.findViewById(R.id.lstMain));
	}

	/** The room I tap on the list: a room I am in opens, another shows its information. */
	private ChatView viewOf(String tit) throws Exception {
		// Opens the menu again on each call, so the list reflects what changed since the previous
		// screen.
		Chat ch=openMenu(Chat.class);
		row(ch, tit).findViewById(R.id.layRow).performClick();
		settle();
		return next(ch, ChatView.class);
	}

	@Test
	public void joinARoomThatLetsAnyoneIn() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap room=chatRoom(minji, "별빛 라디오", "밤에 듣는 음악");
		SkyDataMap me=joinThisDevice("하늘", "M");
		Chat ch=openMenu(Chat.class);
		row(ch, "별빛 라디오").findViewById(R.id.layRow).performClick();
		settle();
		ChatView cv=next(ch, ChatView.class);
		assertTrue(texts(cv).contains("별빛 라디오\n밤에 듣는 음악\n"));
		// The join button shows because the device member is not in this room.
		assertEquals(View.VISIBLE, cv.findViewById(R.id.butAskJoin).getVisibility());

		click(cv, R.id.butAskJoin);
		// `confirm()` gives the confirm dialog's message; the checks after it see the confirmed
		// action.
		assertEquals("'별빛 라디오' 채널에 참여하시겠습니까?", confirm());
		// An open room approves at once: APR_YN is Y with no owner step, and the information
		// screen finishes so the list can open the room.
		assertEquals("Y", srv.store.find("chatmems", "CHT_SEQ", room.getAsString("CHT_SEQ"), "USR_SEQ", me.getAsString("USR_SEQ")).getAsString("APR_YN"));
		assertTrue(cv.isFinishing());
		resultTo(ch, cv);
		ChatCont cc=next(ch, ChatCont.class);
		assertTrue(texts(cc).contains("별빛 라디오"));
		// The joined room is also stored in the device's local database.
		assertNotNull(DbHelper.getInstance().selectForMap("selectCht_chtseq", room));
	}

	/** A room the owner approves: I wait ("참여 신청 중"); an owner who blocked me refuses me. */
	@Test
	public void askToJoinAndRefusals() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap junho=otherMember("준호", "M");
		// ATO_JON_YN N makes this room wait for the owner's approval; the second room lets anyone
		// in.
		chatRoom(minji, "민지네", "승인 후 참여", "ATO_JON_YN", "N");
		chatRoom(junho, "준호네", "아무나");
		SkyDataMap me=joinThisDevice("하늘", "M");
		// The second room's owner blocks the device member through doBlock before anything is
		// opened.
		SkyDataMap block=new SkyDataMap();
		block.put("MNA_CD", "064");
		block.put("USR_SEQ", junho.getAsString("USR_SEQ"));
		block.put("TAR_SEQ", me.getAsString("USR_SEQ"));
		assertEquals(1, call("maniam", "doBlock", block).getAsInt("ResultCode"));

		ChatView cv=viewOf("민지네");
		click(cv, R.id.butAskJoin);
		confirm();
		// For the approval room the request succeeds but leaves the member waiting: the waiting
		// text shows and the join button hides.
		assertEquals(app.getString(R.string.senten_proccess_done), ShadowToast.getTextOfLatestToast());
		assertTrue(texts(cv).contains(app.getString(R.string.phase_cht_asking_join)));
		assertEquals(View.GONE, cv.findViewById(R.id.butAskJoin).getVisibility());

		cv=viewOf("준호네");
		click(cv, R.id.butAskJoin);
		confirm();
		// The blocked member is refused with a toast and no chatmems row is written for that room.
		assertEquals("이 채널에는 참여할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(srv.store.find("chatmems", "USR_SEQ", me.getAsString("USR_SEQ"), "CHT_SEQ", srv.store.find("chats", "TIT", "준호네").getAsString("CHT_SEQ")));
	}

	@Test
	public void runMyRoom() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		// The device member owns an approval room, so the others joined by the fixture are listed
		// as asking to join.
		SkyDataMap room=chatRoom(me, "하늘 채널", "승인제", "ATO_JON_YN", "N");
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap junho=otherMember("준호", "M");
		joinRoom(minji, room);
		joinRoom(junho, room);
		Chat ch=openMenu(Chat.class);
		click(ch, R.id.layMine);
		ChatCont cc=next(ch, ChatCont.class);
		click(cc, R.id.hdrRight);
		ChatView cv=next(cc, ChatView.class);
		assertTrue(members(cv).contains("민지\n"+app.getString(R.string.phase_cht_asking_join)));

		row(cv, "민지").findViewById(R.id.butAction).performClick();	// approve
		settle();
		SkyDataMap mem=srv.store.find("chatmems", "CHT_SEQ", room.getAsString("CHT_SEQ"), "USR_SEQ", minji.getAsString("USR_SEQ"));
		assertEquals("Y", mem.getAsString("APR_YN"));
		// Approval grants talk and board read and write, shown as this row text.
		assertTrue(members(cv).contains("민지\n대화(읽기,쓰기), 게시판(읽기,쓰기)\n"));

		// Once approved, the same action button opens the rights dialog.
		row(cv, "민지").findViewById(R.id.butAction).performClick();	// her rights
		settle();
		clickInDialog(R.id.butWriRigN);
		clickInDialog(R.id.butBrdRigRO);
		clickInDialog(R.id.butOk);
		// WRI_RIG_YN N and BRD_RIG_FLG RO show as read-only talk and board in the members list.
		assertEquals("N/RO", mem.getAsString("WRI_RIG_YN")+"/"+mem.getAsString("BRD_RIG_FLG"));
		assertTrue(members(cv).contains("민지\n대화(읽기), 게시판(읽기)\n"));

		row(cv, "준호").findViewById(R.id.butRemove).performClick();	// put out
		settle();
		assertEquals("준호님을 채널에서 내보내시겠습니까?", confirm());
		assertNull(srv.store.find("chatmems", "CHT_SEQ", room.getAsString("CHT_SEQ"), "USR_SEQ", junho.getAsString("USR_SEQ")));
		assertTrue(!members(cv).contains("준호"));
		// The removed member gets one CHT_DEL push.
		assertEquals("CHT_DEL", pushesOf(junho));

		// Deleting marks DEL_YN Y on the room's row and pushes CHT_DEL to the remaining member;
		// the open room then finishes and the list hides the own-room bar.
		click(cv, R.id.hdrRight);
		chooseInMenu(app.getString(R.string.menu_cht_delete));
		assertEquals("'하늘 채널' 채널을 삭제하시겠습니까?", confirm());
		assertEquals("Y", srv.store.find("chats", "CHT_SEQ", room.getAsString("CHT_SEQ")).getAsString("DEL_YN"));
		assertEquals("CHT_DEL", pushesOf(minji));
		resultTo(cc, cv);
		assertTrue(cc.isFinishing());
		resume(ch);
		assertEquals(View.GONE, ch.findViewById(R.id.layMine).getVisibility());
	}

	@Test
	public void muteShareInviteAndLeave() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap junho=otherMember("준호", "M");
		SkyDataMap room=chatRoom(minji, "별빛 라디오", "밤에 듣는 음악");
		SkyDataMap me=joinThisDevice("하늘", "M");
		joinRoom(me, room);
		// The device member befriends the other member so he can be picked for invites; `pushesOf`
		// then empties his queue so the invite's push is checked alone.
		SkyDataMap frd=new SkyDataMap();
		frd.put("MNA_CD", "064");
		frd.put("USR_SEQ", me.getAsString("USR_SEQ"));
		frd.put("TAR_SEQ", junho.getAsString("USR_SEQ"));
		assertEquals(1, call("maniam", "doFriend", frd).getAsInt("ResultCode"));
		pushesOf(junho);
		Chat ch=openMenu(Chat.class);
		row(ch, "별빛 라디오").findViewById(R.id.layRow).performClick();	// I am in: the room
		settle();
		ChatCont cc=next(ch, ChatCont.class);
		click(cc, R.id.hdrRight);
		ChatView cv=next(cc, ChatView.class);
		SkyDataMap mem=srv.store.find("chatmems", "CHT_SEQ", room.getAsString("CHT_SEQ"), "USR_SEQ", me.getAsString("USR_SEQ"));

		// Muting sets ALM_YN N on both the server's membership row and the local room row.
		click(cv, R.id.butAlramOnOff);
		assertEquals("N", mem.getAsString("ALM_YN"));
		assertEquals("N", DbHelper.getInstance().selectForMap("selectCht_chtseq", room).getAsString("ALM_YN"));

		click(cv, R.id.butShare);
		// Share goes through a chooser; the inner intent's text is the share address, fetched from
		// the test server to check the page names the room.
		Intent share=shadowOf(cv).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String url=share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(url, url.startsWith(srv.url()+"/etcs/sharecht.sky?pmrt="));
		try(InputStream in=new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("별빛 라디오"));
		}

		click(cv, R.id.butInvite);
		ChatInvite inv=next(cv, ChatInvite.class);
		click(inv, R.id.hdrRight);	// nobody chosen
		resultTo(cv, inv);
		assertEquals(app.getString(R.string.senten_no_selected_member), ShadowToast.getTextOfLatestToast());
		click(cv, R.id.butInvite);
		inv=next(cv, ChatInvite.class);
		// Picking a member and confirming posts a talk card whose content is the quoted room
		// title, and queues a TLK push for him.
		row(inv, "준호").findViewById(R.id.layRow).performClick();
		click(inv, R.id.hdrRight);
		resultTo(cv, inv);
		assertEquals(app.getString(R.string.senten_invite_talk_sent), ShadowToast.getTextOfLatestToast());
		SkyDataMap card=srv.store.find("tlkcnts", "CHT_SEQ", room.getAsString("CHT_SEQ"));
		assertEquals("\"별빛 라디오\"", card.getAsString("CNT"));
		assertEquals("TLK", pushesOf(junho));

		// Leaving removes both the server membership and the local row, then the information
		// screen's result finishes the room screen.
		click(cv, R.id.butExit);
		assertEquals("'별빛 라디오' 채널에서 나가시겠습니까?", confirm());
		assertNull(srv.store.find("chatmems", "CHT_SEQ", room.getAsString("CHT_SEQ"), "USR_SEQ", me.getAsString("USR_SEQ")));
		assertNull(DbHelper.getInstance().selectForMap("selectCht_chtseq", room));
		resultTo(cc, cv);
		assertTrue(cc.isFinishing());
	}
}
