/*
 * Tests the talk screens with three members: this device's member and two others who exist only on
 * the server. The others act through direct server calls (relate, says), made as their devices
 * would make them. Their lines reach this device through deliverPushes, and what their devices
 * would sync is read with sees. Checks cover the server tables tlks, tlkmems and tlkcnts, the
 * local DB through DbHelper, the pushes queued per device, and the texts on screen.
 */
package com.sky.and.mania.acts.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.ActMapView;
import com.sky.and.mania.acts.chat.ChatCont;
import com.sky.and.mania.acts.chat.ChatView;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TalkTest extends AppTest {
	/**
	 * Set by members(), which each test calls first.
	 */
	private SkyDataMap me, sea, mt;

	/** This device's member 하늘, 바다 (friends both ways) and 산 (follows 하늘), each on his own device. */
	private void members() {
		me=joinThisDevice("하늘", "F");
		sea=otherMember("바다", "M");
		mt=otherMember("산", "M");
		relate(me, "doFriend", sea);
		relate(sea, "doFriend", me);
		relate(mt, "doFriend", me);
		// The pushes the friend requests queued for this device are taken off, so later counts
		// from deliverPushes cover only each test's own actions.
		srv.takePushes(doc.git().getDevId());
	}

	/**
	 * Base parameters for a call made as who. CHK_DAT "0" makes getChkDatas return everything from
	 * the start, which sees relies on.
	 */
	private SkyDataMap as(SkyDataMap who) {
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", who.getAsString("USR_SEQ"));
		p.put("CHK_DAT", "0");
		return p;
	}

	/** A relation call made by who's device (SearchMember / OneMemberView). */
	private void relate(SkyDataMap who, String what, SkyDataMap tar) {
		SkyDataMap p=as(who);
		p.put("TAR_SEQ", tar.getAsString("USR_SEQ"));
		assertEquals(1, call("maniam", what, p).getAsInt("ResultCode"));
	}

	/** who's device opens the 1:1 room with to (getTlkOfPP) and sends a line there (sendTalk); returns the room. */
	private SkyDataMap says(SkyDataMap who, SkyDataMap to, String text) {
		SkyDataMap p=as(who);
		p.put("TAR_SEQ", to.getAsString("USR_SEQ"));
		// getTlkOfPP gives the pair's room. Its TLK_SEQ then addresses sendTalk as a one-to-one
		// line (MUL_YN "N").
		SkyDataMap tlk=call("maniam", "getTlkOfPP", p).getAsSkyMap("tlk");
		p=as(who);
		p.put("TLK_SEQ", tlk.getAsString("TLK_SEQ"));
		p.put("MUL_YN", "N");
		p.put("TAR_SEQ", to.getAsString("USR_SEQ"));
		p.put("CNT", text);
		assertEquals(1, call("maniam", "sendTalk", p).getAsInt("ResultCode"));
		return tlk;
	}

	/** The lines who's device has after its sync (getChkDatas from the start), "NICK:CNT" each. */
	private String sees(SkyDataMap who) {
		StringBuilder sb=new StringBuilder();
		// Each line becomes "NICK:CNT|EMO_CD|FIL_SEQ" plus a newline, with absent keys left empty.
		// For example, an emoticon line from 하늘 with no text or file reads "하늘:|E02|".
		for(SkyDataMap c : call("maniam", "getChkDatas", as(who)).getAsSkyList("tlkcntlist"))
			sb.append(st(c, "NICK")).append(':').append(st(c, "CNT")).append('|').append(st(c, "EMO_CD")).append('|').append(st(c, "FIL_SEQ")).append('\n');
		return sb.toString();
	}

	private static String st(SkyDataMap m, String key) {
		// Returns the value only when checkSt accepts the key, otherwise an empty string.
		return m.checkSt(key)?m.getAsString(key):"";
	}

	private Talk talk() throws Exception {
		return openMenu(Talk.class);
	}

	/** The room with a friend, opened by his row's talk button on the friends tab. */
	private TalkDlg talkWith(Talk t, String nick) throws Exception {
		row(t.getFragmentView(0), nick).findViewById(R.id.butTalk).performClick();
		settle();
		return next(t, TalkDlg.class);
	}

	private static ListView lines(TalkDlg d) {
		return (ListView)d.findViewById(R.id.lstMain);
	}

	private SkyDataMap lastLine() {
		// The newest line is the last row of tlkcnts; tests read it right after a send.
		SkyDataList all=srv.store.table("tlkcnts");
		return all.get(all.size()-1);
	}

	@Test
	public void seeMyFriendsAndStartATalk() throws Exception {
		members();
		Talk t=talk();
		View frd=t.getFragmentView(0);
		// The count includes 산, who only befriended this member; the list shows 바다 before 산.
		assertEquals("친구 2명", ((TextView)frd.findViewById(R.id.tvFrdNum)).getText().toString());
		String list=listTexts((ListView)frd.findViewById(R.id.lstMain));
		assertTrue(list, list.indexOf("바다")>=0 && list.indexOf("바다")<list.indexOf("산"));

		TalkDlg d=talkWith(t, "바다");
		assertEquals("바다", ((TextView)d.findViewById(R.id.hdrTitle)).getText().toString());
		// Opening the talk creates the room on the server and a local row that can be found by
		// TLK_SEQ.
		SkyDataMap room=srv.store.find("tlkmems", "USR_SEQ", me.getAsString("USR_SEQ"));
		assertNotNull(room);
		assertEquals(d.getCurruntTlk().getAsString("TLK_SEQ"), room.getAsString("TLK_SEQ"));
		assertNotNull(DbHelper.getInstance().selectForMap("selectTlk_Tlkseq", d.getCurruntTlk()));
	}

	@Test
	public void searchBefriendBlockAndUnblock() throws Exception {
		members();
		Talk t=talk();
		click(t, R.id.hdrRight);
		SearchMember sm=next(t, SearchMember.class);
		click(sm, R.id.butSearch);
		// Searching with an empty token shows the search hint as a toast.
		assertEquals(app.getString(R.string.inputhint_search), ShadowToast.getTextOfLatestToast());

		((EditText)sm.findViewById(R.id.etToken)).setText("산");
		click(sm, R.id.butSearch);
		// butFrd toggles. The first click sets relation T and relabels the button as a delete; the
		// second click clears the relation to an empty string.
		row(sm, "산").findViewById(R.id.butFrd).performClick();
		settle();
		assertEquals("T", srv.store.myRel(me.getAsString("USR_SEQ"), mt.getAsString("USR_SEQ")));
		assertEquals(app.getString(R.string.phase_del_friend), ((TextView)row(sm, "산").findViewById(R.id.butFrd)).getText().toString());
		assertEquals(1, srv.takePushes("Neo_other_산").size());	// 산 is told

		row(sm, "산").findViewById(R.id.butFrd).performClick();
		settle();
		assertEquals("", srv.store.myRel(me.getAsString("USR_SEQ"), mt.getAsString("USR_SEQ")));
		// Blocking sets B and relabels the block button as unblock.
		row(sm, "산").findViewById(R.id.butBlock).performClick();
		settle();
		assertEquals("B", srv.store.myRel(me.getAsString("USR_SEQ"), mt.getAsString("USR_SEQ")));
		assertEquals(app.getString(R.string.phase_unblock), ((TextView)row(sm, "산").findViewById(R.id.butBlock)).getText().toString());

		sm.finish();
		// resultTo hands the search screen's result back so Talk reloads its lists.
		resultTo(t, sm);
		assertFalse(texts(t.getFragmentView(0)).contains("산"));	// a blocked member is no friend
		click(t, R.id.tabBlock);
		View blk=t.getFragmentView(2);
		assertEquals("차단 회원 1명", ((TextView)blk.findViewById(R.id.tvBlock)).getText().toString());
		// The block tab's action button unblocks, and the count drops to 0.
		row(blk, "산").findViewById(R.id.butAct).performClick();
		settle();
		assertEquals("", srv.store.myRel(me.getAsString("USR_SEQ"), mt.getAsString("USR_SEQ")));
		assertEquals("차단 회원 0명", ((TextView)blk.findViewById(R.id.tvBlock)).getText().toString());
	}

	@Test
	public void myTalkRoomsWithUnreadCountsAndDeleteOne() throws Exception {
		members();
		Talk t=talk();
		click(t, R.id.tabTalk);
		// Three lines from two members arrive as three pushes. 바다's room shows its latest text
		// with 2 unread, and the tab badge sums all unread lines, 2+1=3.
		SkyDataMap room=says(sea, me, "하늘아 뭐해?");
		says(sea, me, "답장 줘");
		says(mt, me, "안녕하세요");
		assertEquals(3, deliverPushes());
		View page=t.getFragmentView(1);
		View rowSea=row(page, "바다");
		assertEquals("답장 줘", ((TextView)rowSea.findViewById(R.id.tvCnt)).getText().toString());
		assertEquals("2", ((TextView)rowSea.findViewById(R.id.tvBadgeNum)).getText().toString());
		assertTrue(texts(t.findViewById(R.id.tabTalk)).contains("3"));	// the tab's badge

		click(t, R.id.hdrRight);	// delete mode
		// Deleting a room in delete mode marks this member out (OUT_YN "Y") in the server's
		// tlkmems row, which stays in the store.
		row(page, "바다").findViewById(R.id.butDel).performClick();
		settle();
		assertEquals("Y", srv.store.find("tlkmems", "TLK_SEQ", room.getAsString("TLK_SEQ"), "USR_SEQ", me.getAsString("USR_SEQ")).getAsString("OUT_YN"));
		assertFalse(texts(page).contains("바다"));

		// Opening 산's room sets RED_SEQ to the newest line's sequence and sends 산 one push.
		row(page, "산").findViewById(R.id.layRow).performClick();
		settle();
		TalkDlg d=next(t, TalkDlg.class);
		assertTrue(texts(d).contains("안녕하세요"));
		SkyDataMap mine=srv.store.find("tlkmems", "USR_SEQ", me.getAsString("USR_SEQ"), "OUT_YN", "N");
		assertEquals(lastLine().getAsString("TLK_CNT_SEQ"), mine.getAsString("RED_SEQ"));	// read (setMyRedYn)
		assertEquals(1, srv.takePushes("Neo_other_산").size());	// TLK_RED: 산's unread count changed
	}

	@Test
	public void sendAndReceiveText() throws Exception {
		members();
		says(sea, me, "오랜만이야");
		deliverPushes();
		// The room is opened after the push was delivered, so it already holds the line.
		TalkDlg d=talkWith(talk(), "바다");
		assertTrue(texts(d).contains("오랜만이야"));
		EditText et=d.findViewById(R.id.etCnt);
		et.setText("안녕 바다야");
		// A sent line is stored with this member's USR_SEQ, shown in the list and cleared from the
		// input. 바다's device gets a push whose what is TLK.
		click(d, R.id.butSend);
		assertEquals("안녕 바다야", lastLine().getAsString("CNT"));
		assertEquals(me.getAsString("USR_SEQ"), lastLine().getAsString("USR_SEQ"));
		assertTrue(listTexts(lines(d)).contains("안녕 바다야"));
		assertEquals("", et.getText().toString());
		SkyDataList pushes=srv.takePushes("Neo_other_바다");
		assertEquals("TLK", pushes.get(pushes.size()-1).getAsString("what"));
		assertTrue(sees(sea).contains("하늘:안녕 바다야"));	// 바다's device syncs it

		says(sea, me, "반가워 하늘아");
		deliverPushes();
		assertTrue(listTexts(lines(d)).contains("반가워 하늘아"));
		// Tapping the other member's avatar opens OneMemberView for him through the TAR_SEQ extra.
		row(d, "반가워 하늘아").findViewById(R.id.ivUsrYouImg).performClick();	// his profile
		Intent prf=shadowOf(d).getNextStartedActivity();
		assertEquals(OneMemberView.class.getName(), prf.getComponent().getClassName());
		assertEquals(sea.getAsString("USR_SEQ"), prf.getStringExtra("TAR_SEQ"));

		SkyDataMap inv=as(sea);	// 바다 invites me to his room (his ChatView's inviteCht): a card; I join there and the room opens
		inv.put("CHT_SEQ", chatRoom(sea, "바다 채널", "놀러 와").getAsString("CHT_SEQ"));
		inv.put("targets", new SkyDataList());
		inv.getAsSkyList("targets").add(new SkyDataMap("USR_SEQ", me.getAsString("USR_SEQ")));
		assertEquals(1, call("maniam", "inviteCht", inv).getAsInt("ResultCode"));
		deliverPushes();
		// The invitation appears as a row named after the channel. Its button opens ChatView,
		// where asking to join and confirming returns a result that makes the talk open ChatCont.
		row(d, "바다 채널").findViewById(R.id.butChtView).performClick();
		ChatView cv=next(d, ChatView.class);
		click(cv, R.id.butAskJoin);
		confirm();
		resultTo(d, cv);
		assertTrue(texts(next(d, ChatCont.class)).contains("바다 채널"));
	}

	@Test
	public void sendEmoticonPhotoAndPosition() throws Exception {
		members();
		// A GPS fix with 12 m accuracy, fed to the location manager only after the menu asks for
		// the position.
		Location here=new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5665);
		here.setLongitude(126.9780);
		here.setAccuracy(12);
		here.setTime(System.currentTimeMillis());
		TalkDlg d=talkWith(talk(), "바다");

		click(d, R.id.butEmo);
		ListView emos=d.findViewById(R.id.lstEmo);
		// The view tagged lay2 in the first emoticon row is tapped; the sent line carries EMO_CD
		// E02 and no text.
		emos.getAdapter().getView(0, null, emos).findViewWithTag("lay2").performClick();
		click(d, R.id.butSend);
		assertEquals("E02", lastLine().getAsString("EMO_CD"));

		click(d, R.id.butPlus);
		chooseInMenu(app.getString(R.string.menu_gallery));
		Intent pick=shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery answer is a file Uri to an 80x60 picture. It shows in layIvEtc until sent,
		// and sending stores the image under kind "tlk" keyed by the line's FIL_SEQ.
		shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("talk.png", 80, 60))));
		assertEquals(View.VISIBLE, d.findViewById(R.id.layIvEtc).getVisibility());
		click(d, R.id.butSend);
		String fil=lastLine().getAsString("FIL_SEQ");
		assertNotNull(srv.store.image("tlk", fil));
		// sees shows the emoticon line with empty text and the photo line ending in its FIL_SEQ.
		assertTrue(sees(sea).contains("하늘:|E02|"));
		assertTrue(sees(sea).contains("|"+fil+"\n"));

		click(d, R.id.butPlus);
		chooseInMenu(app.getString(R.string.menu_my_position));
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// settle lets the fix reach the app, which then asks for confirmation before sending.
		settle();
		assertEquals(app.getString(R.string.senten_wnat_send_gps), confirm());
		SkyDataMap pos=lastLine();
		// A longitude of 126.9780 is stored as 126.978 because the trailing zero drops when the
		// number becomes text.
		assertEquals("37.5665 126.978", pos.getAsString("POS_LAT")+" "+pos.getAsString("POS_LOG"));
		// The newest row, built from the adapter, shows the position block with the accuracy as
		// "12m". Its map button sends one place, named by this member's nickname, to ActMapView in
		// the DATA extra.
		View row=lines(d).getAdapter().getView(lines(d).getAdapter().getCount()-1, null, lines(d));
		assertEquals(View.VISIBLE, row.findViewById(R.id.layPos).getVisibility());
		assertTrue(texts(row).contains("12m"));
		row.findViewById(R.id.butMap).performClick();	// seen on the map
		Intent map=shadowOf(d).getNextStartedActivity();
		assertEquals(ActMapView.class.getName(), map.getComponent().getClassName());
		SkyDataList places=new SkyDataList();
		places.parseFromTransSt(map.getStringExtra("DATA"));
		assertEquals("하늘 37.5665", places.get(0).getAsString("POS_NM")+" "+places.get(0).getAsString("POS_LAT"));
	}

	@Test
	public void sendRefusals() throws Exception {
		members();
		TalkDlg d=talkWith(talk(), "바다");
		// Number of stored lines; every refused send below must leave it unchanged.
		int before=srv.store.table("tlkcnts").size();
		click(d, R.id.butSend);	// nothing to send
		StringBuilder longText=new StringBuilder();
		// i runs from 0 to the limit inclusive, so the text is one character too long; a limit of
		// 500 gives 501. The refusal toast names the limit.
		for(int i=0; i<=app.getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH); i++) longText.append('가');
		((EditText)d.findViewById(R.id.etCnt)).setText(longText);
		click(d, R.id.butSend);
		assertEquals(before, srv.store.table("tlkcnts").size());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(String.valueOf(app.getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH))));

		// Once 바다 blocks this member, the line is refused with a toast, and the send button is
		// enabled again.
		relate(sea, "doBlock", me);
		((EditText)d.findViewById(R.id.etCnt)).setText("내 말 들려?");
		click(d, R.id.butSend);
		assertEquals(before, srv.store.table("tlkcnts").size());
		assertEquals("상대방에게 톡을 보낼 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(d.findViewById(R.id.butSend).isEnabled());
	}

	@Test
	public void inviteMuteAndLeave() throws Exception {
		members();
		// This member befriends 산 too, so both relations run both ways before the invite.
		relate(me, "doFriend", mt);
		says(sea, me, "셋이 얘기하자");
		deliverPushes();
		TalkDlg d=talkWith(talk(), "바다");
		String tlkSeq=d.getCurruntTlk().getAsString("TLK_SEQ");

		click(d, R.id.layInvite);
		SelectMember sel=next(d, SelectMember.class);
		// SelectMember receives the room's TLK_SEQ as an int extra.
		assertEquals(Integer.parseInt(tlkSeq), sel.getIntent().getIntExtra("TLK_SEQ", 0));
		row(sel, "산").findViewById(R.id.layRow).performClick();
		click(sel, R.id.hdrRight);
		resultTo(d, sel);
		// Inviting 산 makes him a member (OUT_YN "N") and turns the room into a group room (MUL_YN
		// "Y"). It also adds a system line, sends him a TLK_INV push, and lists both names in the
		// title.
		assertEquals("N", srv.store.find("tlkmems", "TLK_SEQ", tlkSeq, "USR_SEQ", mt.getAsString("USR_SEQ")).getAsString("OUT_YN"));
		assertEquals("Y", srv.store.find("tlks", "TLK_SEQ", tlkSeq).getAsString("MUL_YN"));
		assertTrue(listTexts(lines(d)).contains("하늘님이 산님을 초대했습니다."));
		SkyDataList pushes=srv.takePushes("Neo_other_산");
		assertEquals("TLK_INV", pushes.get(pushes.size()-1).getAsString("what"));
		assertEquals("바다, 산", ((TextView)d.findViewById(R.id.hdrTitle)).getText().toString());
		((EditText)d.findViewById(R.id.etCnt)).setText("다들 안녕");
		click(d, R.id.butSend);
		// A line sent after the invite reaches both others.
		assertTrue(sees(mt).contains("하늘:다들 안녕"));
		assertTrue(sees(sea).contains("하늘:다들 안녕"));

		click(d, R.id.butAlramOnOff);
		// The alarm button toggles ALM_YN in the local room row, to N and then back to Y.
		assertEquals("N", DbHelper.getInstance().selectForMap("selectTlkSimpl", d.getCurruntTlk()).getAsString("ALM_YN"));
		click(d, R.id.butAlramOnOff);
		assertEquals("Y", DbHelper.getInstance().selectForMap("selectTlkSimpl", d.getCurruntTlk()).getAsString("ALM_YN"));

		click(d, R.id.layExit);
		assertEquals(app.getString(R.string.senten_want_talk_exit), confirm());
		// After confirming, leaving marks this member out on the server, removes the local room
		// row and closes the screen. It also leaves a system line that the others sync.
		assertEquals("Y", srv.store.find("tlkmems", "TLK_SEQ", tlkSeq, "USR_SEQ", me.getAsString("USR_SEQ")).getAsString("OUT_YN"));
		assertNull(DbHelper.getInstance().selectForMap("selectTlk_Tlkseq", new SkyDataMap("TLK_SEQ", tlkSeq)));
		assertTrue(d.isFinishing());
		assertTrue(sees(mt).contains(":하늘님이 나갔습니다."));
	}

	@Test
	public void copyAndShareAMessage() throws Exception {
		members();
		says(sea, me, "주소는 서울시 중구 1번지");
		deliverPushes();
		TalkDlg d=talkWith(talk(), "바다");
		// Tapping the other member's text opens a menu; copy puts the exact text on the clipboard.
		row(d, "주소는 서울시 중구 1번지").findViewById(R.id.tvYouCnt).performClick();
		chooseInMenu(app.getString(R.string.menu_cnt_copy));
		ClipboardManager cb=(ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("주소는 서울시 중구 1번지", cb.getPrimaryClip().getItemAt(0).getText().toString());

		row(d, "주소는 서울시 중구 1번지").findViewById(R.id.tvYouCnt).performClick();
		chooseInMenu(app.getString(R.string.menu_cnt_share));
		// Share starts a chooser that wraps a send intent carrying the text and a title that names
		// the sender.
		Intent chooser=shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("주소는 서울시 중구 1번지", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("[매니아] 바다님의 글", send.getStringExtra(Intent.EXTRA_TITLE));
	}

	/** The app is in the background: a talk push becomes a notification that opens the room. */
	@Test
	public void aTalkPushOpensTheRoom() throws Exception {
		members();
		says(sea, me, "자니?");
		// The one push becomes one notification titled after the sender, with the line as its
		// text.
		assertEquals(1, deliverPushes());
		NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n=shadowOf(nm).getAllNotifications().get(0);
		assertEquals("바다님의 메시지", shadowOf(n).getContentTitle().toString());
		assertEquals("자니?", shadowOf(n).getContentText().toString());

		// Its content intent, started directly, opens the room and marks the line read.
		Intent open=shadowOf(n.contentIntent).getSavedIntent();
		TalkDlg d=start(TalkDlg.class, open);
		assertEquals("바다", ((TextView)d.findViewById(R.id.hdrTitle)).getText().toString());
		assertTrue(listTexts(lines(d)).contains("자니?"));
		SkyDataMap mine=srv.store.find("tlkmems", "USR_SEQ", me.getAsString("USR_SEQ"));
		assertEquals(lastLine().getAsString("TLK_CNT_SEQ"), mine.getAsString("RED_SEQ"));
	}
}
