/*
 * Tests ChatCont chat rooms from this device: sending lines, position lines, camera photos,
 * deleting lines, write and board rights, the room's board and notices, and push handling on the
 * Chat list and in notifications. Other members act through maniam and board server calls; their
 * queued pushes are read and emptied by pushesOf, while deliverPushes hands this device's pushes
 * to the app and returns how many it delivered. The room shows my own line only once its push is
 * delivered, so tests deliver pushes before checking the line list.
 */
package com.sky.and.mania.acts.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.acts.board.ActMapView;
import com.sky.and.mania.acts.board.BoardForm;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatContTest extends AppTest {
	/** A line a member writes in a room on his device (maniam/sendChatDlg); returns the server's answer. */
	private SkyDataMap say(SkyDataMap who, SkyDataMap room, String cnt) {
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", who.getAsString("USR_SEQ"));
		p.put("CHT_SEQ", room.getAsString("CHT_SEQ"));
		p.put("CNT", cnt);
		return call("maniam", "sendChatDlg", p);
	}

	/** The owner deletes his room on his device (maniam/delChat). */
	private void delChat(SkyDataMap owner, SkyDataMap room) {
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", owner.getAsString("USR_SEQ"));
		p.put("CHT_SEQ", room.getAsString("CHT_SEQ"));
		assertEquals(1, call("maniam", "delChat", p).getAsInt("ResultCode"));
	}

	/** The kinds of the pushes queued for another member's device (emptied), e.g. "CHT_CNT CHT_CNT_DEL". */
	private String pushesOf(SkyDataMap who) {
		StringBuilder sb=new StringBuilder();
		// takePushes empties the queue, so calling this only to drain it clears earlier pushes
		// before the next check.
		for(SkyDataMap m : srv.takePushes("Neo_other_"+who.getAsString("NICK"))) sb.append(sb.length()>0?" ":"").append(m.getAsString("what"));
		return sb.toString();
	}

	/** The room opened from its row on the Chat list, as a member taps it. */
	private ChatCont open(String tit) throws Exception {
		Chat ch=openMenu(Chat.class);
		row(ch, tit).findViewById(R.id.layRow).performClick();
		// settle lets the tap's work finish, so the ChatCont start is recorded before next reads
		// it.
		settle();
		return next(ch, ChatCont.class);
	}

	/** Waits until the image loader saved the images asked for (a row drawn meanwhile would read a half-written file). */
	private void imagesLoaded() throws Exception {
		// Reads ChangImgLoader's private targets list by reflection; waitFor polls until it is
		// empty, and a renamed field makes this throw NoSuchFieldException.
		java.lang.reflect.Field f=ChangImgLoader.class.getDeclaredField("targets");
		f.setAccessible(true);
		java.util.List<?> targets=(java.util.List<?>)f.get(ChangImgLoader.getInstance());
		waitFor(targets::isEmpty);
	}

	private static ListView lines(ChatCont cc) {
		// Fragment 0 is the talk tab holding the line list and input.
		return (ListView)cc.getFragmentView(0).findViewById(R.id.lstMain);
	}

	private void send(ChatCont cc, String cnt) {
		((EditText)cc.getFragmentView(0).findViewById(R.id.etCnt)).setText(cnt);
		cc.getFragmentView(0).findViewById(R.id.butSend).performClick();
		settle();
	}

	@Test
	public void talkInARoom() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap room=chatRoom(minji, "별빛 라디오", "밤에 듣는 음악");
		SkyDataMap me=joinThisDevice("하늘", "M");
		joinRoom(me, room);
		ChatCont cc=open("별빛 라디오");
		assertTrue(texts(cc).contains("대화\n게시판\n공지\n"));

		send(cc, "안녕하세요 하늘입니다");
		assertEquals("", ((EditText)cc.getFragmentView(0).findViewById(R.id.etCnt)).getText().toString());
		// My own line is not added locally; it appears only when its push arrives.
		assertFalse(listTexts(lines(cc)).contains("안녕하세요 하늘입니다"));	// the screen shows it from the push
		assertEquals(1, deliverPushes());
		assertTrue(listTexts(lines(cc)).contains("안녕하세요 하늘입니다"));
		assertEquals("CHT_CNT", pushesOf(minji));

		assertEquals(1, say(minji, room, "반가워요").getAsInt("ResultCode"));
		assertEquals(1, deliverPushes());
		assertTrue(listTexts(lines(cc)).contains("민지\n반가워요\n"));

		// her position: its map
		SkyDataMap pos=new SkyDataMap();
		pos.put("MNA_CD", "064");
		pos.put("USR_SEQ", minji.getAsString("USR_SEQ"));
		pos.put("CHT_SEQ", room.getAsString("CHT_SEQ"));
		// Together with POS_LAT and POS_LOG, this content makes the line a position line drawn
		// with a map button.
		pos.put("CNT", "#phase_loc_acc#:12m,#phase_loc_mth#:gps");
		pos.put("POS_LAT", "37.5665");
		pos.put("POS_LOG", "126.978");
		assertEquals(1, call("maniam", "sendChatDlg", pos).getAsInt("ResultCode"));
		assertEquals(1, deliverPushes());
		ListView lv=lines(cc);
		// New lines are appended, so the last adapter position is the line just delivered.
		lv.getAdapter().getView(lv.getAdapter().getCount()-1, null, lv).findViewById(R.id.butMap).performClick();
		Intent map=shadowOf(cc).getNextStartedActivity();
		assertNotNull("the map of a position line", map);
		assertEquals(ActMapView.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getStringExtra("DATA").contains("37.5665"));

		// a photo from the camera
		cc.getFragmentView(0).findViewById(R.id.butPlus).performClick();
		chooseInMenu(app.getString(R.string.menu_camera));
		Intent cam=shadowOf(cc).getNextStartedActivity();
		// The picture is moved to the camera's temp path, where the result handler looks for the
		// photo.
		picture("cam.png", 640, 480).renameTo(Util.tmpCameraFile(cc, ""));
		shadowOf(cc).receiveResult(cam, Activity.RESULT_OK, null);
		settle();
		assertEquals(View.VISIBLE, cc.getFragmentView(0).findViewById(R.id.layIvEtc).getVisibility());
		// An attached image is sent even with empty text; an empty line without one is not (see
		// writeRightsAndTheOwnersDelete).
		send(cc, "");
		SkyDataMap photo=null;
		for(SkyDataMap l : srv.store.all("chtcnts", "CHT_SEQ", room.getAsString("CHT_SEQ"))) if(l.checkSt("FIL_SEQ")) photo=l;
		assertNotNull(srv.store.image("tlk", photo.getAsString("FIL_SEQ")));
		assertEquals(1, deliverPushes());
		// Waits for the image to be saved before the row is drawn.
		imagesLoaded();
		lv=lines(cc);
		assertEquals(View.VISIBLE, lv.getAdapter().getView(lv.getAdapter().getCount()-1, null, lv).findViewById(R.id.ivMyImg).getVisibility());
		// Drains the pushes of the position and photo lines, so the delete check sees only
		// CHT_CNT_DEL.
		pushesOf(minji);

		// my line deleted by me; hers by her
		row(lines(cc), "안녕하세요 하늘입니다").findViewById(R.id.butMyDel).performClick();
		settle();
		assertEquals(app.getString(R.string.senten_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(listTexts(lines(cc)).contains("안녕하세요 하늘입니다"));
		assertEquals("CHT_CNT_DEL", pushesOf(minji));
		SkyDataMap del=new SkyDataMap();
		del.put("MNA_CD", "064");
		del.put("USR_SEQ", minji.getAsString("USR_SEQ"));
		del.put("CHT_SEQ", room.getAsString("CHT_SEQ"));
		del.put("CHT_CNT_SEQ", srv.store.find("chtcnts", "CNT", "반가워요").getAsString("CHT_CNT_SEQ"));
		// Her delete reaches my screen through its push.
		assertEquals(1, call("maniam", "deleteChtDlg", del).getAsInt("ResultCode"));
		assertEquals(1, deliverPushes());
		assertFalse(listTexts(lines(cc)).contains("반가워요"));
	}

	/** Without the write right a line is refused; an empty line is not sent; the owner deletes a member's line. */
	@Test
	public void writeRightsAndTheOwnersDelete() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		// DEF_WRI_YN N leaves joined members unable to write.
		SkyDataMap hers=chatRoom(minji, "읽기 전용", "공지만", "DEF_WRI_YN", "N");
		SkyDataMap me=joinThisDevice("하늘", "M");
		joinRoom(me, hers);
		ChatCont cc=open("읽기 전용");
		send(cc, "");
		// The empty line never reached the server.
		assertEquals(0, srv.store.table("chtcnts").size());
		send(cc, "글을 써도 되나요");
		assertEquals("이 채널에서는 글을 쓸 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, srv.store.table("chtcnts").size());

		SkyDataMap mine=chatRoom(me, "하늘 채널", "아무나");
		joinRoom(minji, mine);
		say(minji, mine, "광고 글입니다");
		deliverPushes();
		Chat ch=openMenu(Chat.class);
		click(ch, R.id.layMine);
		cc=next(ch, ChatCont.class);
		pushesOf(minji);
		View line=row(lines(cc), "광고 글입니다");
		assertEquals(View.VISIBLE, line.findViewById(R.id.butYouDel).getVisibility());
		line.findViewById(R.id.butYouDel).performClick();
		assertEquals(app.getString(R.string.senten_wnat_delete_chtdlg), confirm());
		assertFalse(listTexts(lines(cc)).contains("광고 글입니다"));
		assertNull(srv.store.find("chtcnts", "CNT", "광고 글입니다"));
		assertEquals("CHT_CNT_DEL", pushesOf(minji));
	}

	@Test
	public void readAndWriteTheRoomsBoardAndNotices() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap room=chatRoom(minji, "별빛 라디오", "밤에 듣는 음악");
		SkyDataMap me=joinThisDevice("하늘", "M");
		joinRoom(me, room);
		ChatCont cc=open("별빛 라디오");
		// A CHTB post from the owner is a notice: its push shows a toast and marks the notice tab
		// with N.
		post(minji, "CHTB", "이번 주 방송 일정", "CHT_SEQ", room.getAsString("CHT_SEQ"));
		assertEquals(1, deliverPushes());
		assertEquals("민지님이 채널에 새 글을 올렸습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(cc.findViewById(R.id.layTabs)).contains("공지\nN\n"));

		clickText(cc, "공지");
		// Opening the notice tab clears its N mark.
		assertFalse(texts(cc.findViewById(R.id.layTabs)).contains("공지\nN\n"));
		assertTrue(listTexts((ListView)cc.getFragmentView(2).findViewById(R.id.lstMain)).contains("이번 주 방송 일정"));
		assertEquals(View.GONE, cc.findViewById(R.id.flbutNew).getVisibility());	// notices: the owner's

		clickText(cc, "게시판");
		click(cc, R.id.flbutNew);
		BoardForm form=next(cc, BoardForm.class);
		// A board post written from a room has kind CHTN and carries the room's CHT_SEQ.
		assertEquals("CHTN", form.getIntent().getStringExtra("BRD_KND_CD"));
		((EditText)form.findViewById(R.id.etCnt)).setText("신청곡 받아요");
		click(form, R.id.hdrRight);
		SkyDataMap b=srv.store.find("boards", "CNT", "신청곡 받아요");
		assertEquals("CHTN/"+room.getAsString("CHT_SEQ"), b.getAsString("BRD_KND_CD")+"/"+b.getAsString("CHT_SEQ"));
		assertEquals("CHT_BRD", pushesOf(minji));
		// resultTo returns the form's result so the board tab reloads its list.
		resultTo(cc, form);
		ListView brd=(ListView)cc.getFragmentView(1).findViewById(R.id.lstMain);
		assertTrue(listTexts(brd).contains("신청곡 받아요"));

		row(brd, "신청곡 받아요").findViewById(R.id.layRow).performClick();
		settle();
		BoardView bv=next(cc, BoardView.class);
		assertTrue(texts(bv).contains("신청곡 받아요"));
	}

	/** A member without the board right (NO) cannot open or write the room's board. */
	@Test
	public void noBoardRight() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		// DEF_BRD_RIG NO denies joined members the room's board.
		SkyDataMap room=chatRoom(minji, "별빛 라디오", "밤에 듣는 음악", "DEF_BRD_RIG", "NO");
		post(minji, "CHTN", "회원 전용 글", "CHT_SEQ", room.getAsString("CHT_SEQ"));
		SkyDataMap me=joinThisDevice("하늘", "M");
		joinRoom(me, room);
		ChatCont cc=open("별빛 라디오");
		clickText(cc, "게시판");
		assertEquals(View.GONE, cc.findViewById(R.id.flbutNew).getVisibility());
		row((ListView)cc.getFragmentView(1).findViewById(R.id.lstMain), "회원 전용 글").findViewById(R.id.layRow).performClick();
		settle();
		assertEquals(app.getString(R.string.senten_no_right), ShadowToast.getTextOfLatestToast());
		// No activity was started for the refused post.
		assertNull(shadowOf(cc).getNextStartedActivity());
	}

	/** Chat pushes: the room list marks the room; in the background a notification opens the room; a deleted room goes. */
	@Test
	public void chatPushes() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap junho=otherMember("준호", "M");
		SkyDataMap room=chatRoom(minji, "별빛 라디오", "밤에 듣는 음악");
		SkyDataMap other=chatRoom(junho, "수다방", "아무 이야기나");
		SkyDataMap me=joinThisDevice("하늘", "M");
		joinRoom(me, room);
		joinRoom(me, other);
		Chat ch=openMenu(Chat.class);
		delChat(junho, other);
		assertEquals(1, deliverPushes());
		// The deleted room drops from the list when its push arrives, without a reload.
		assertFalse(listTexts((ListView)ch.getFragmentView(0).findViewById(R.id.lstMain)).contains("수다방"));	// the list shown (all rooms)

		say(minji, room, "다들 뭐 해요?");
		assertEquals(1, deliverPushes());
		// UN_RED_NUM is the local unread count the push raised.
		assertEquals(1, DbHelper.getInstance().selectForMap("selectCht_chtseq", room).getAsInt("UN_RED_NUM"));
		assertTrue(texts(row(ch, "별빛 라디오")).contains("N\n"));
		assertEquals(1, DbHelper.getInstance().selectForMap("getBadgeInfo").getAsInt("CHT_UN_RED_NUM"));

		// In the background a line raises a toast and a notification as well as the unread count.
		toBackground();
		say(minji, room, "방송 시작합니다");
		assertEquals(1, deliverPushes());
		assertEquals(2, DbHelper.getInstance().selectForMap("selectCht_chtseq", room).getAsInt("UN_RED_NUM"));
		assertEquals("[채널] 민지 : 방송 시작합니다", ShadowToast.getTextOfLatestToast());
		NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification ids are a kind-specific constant plus CHT_SEQ, one per room and kind.
		Notification n=shadowOf(nm).getNotification(PushProcessor.CHT_CNT_NOTI_PUT+room.getAsInt("CHT_SEQ"));
		assertNotNull(n);
		post(minji, "CHTB", "오늘 방송은 쉽니다", "CHT_SEQ", room.getAsString("CHT_SEQ"));	// a notice: its own notification
		assertEquals(1, deliverPushes());
		assertEquals("Y", DbHelper.getInstance().selectForMap("selectCht_chtseq", room).getAsString("NEW_NOT_YN"));
		Notification nb=shadowOf(nm).getNotification(PushProcessor.CHT_BRD_NOTI_PUT+room.getAsInt("CHT_SEQ"));
		// The notice notification's intent opens BoardView on that post.
		assertTrue(texts(start(BoardView.class, shadowOf(nb.contentIntent).getSavedIntent())).contains("오늘 방송은 쉽니다"));
		ChatCont cc=start(ChatCont.class, shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(texts(cc).contains("별빛 라디오"));
		assertTrue(listTexts(lines(cc)).contains("다들 뭐 해요?") && listTexts(lines(cc)).contains("방송 시작합니다"));
		// Opening the room resets its unread count and cancels its line notification.
		assertEquals(0, DbHelper.getInstance().selectForMap("selectCht_chtseq", room).getAsInt("UN_RED_NUM"));
		assertNull(shadowOf(nm).getNotification(PushProcessor.CHT_CNT_NOTI_PUT+room.getAsInt("CHT_SEQ")));

		delChat(minji, room);
		assertEquals(1, deliverPushes());
		// A deleted room's local row is removed and its open ChatCont finishes.
		assertNull(DbHelper.getInstance().selectForMap("selectCht_chtseq", room));
		assertEquals(app.getString(R.string.senten_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(cc.isFinishing());
		// resume reloads the list without the deleted room.
		resume(ch);
		assertFalse(listTexts((ListView)ch.getFragmentView(0).findViewById(R.id.lstMain)).contains("별빛 라디오"));
	}
}
