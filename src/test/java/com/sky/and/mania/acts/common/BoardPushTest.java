/*
 * Tests how server pushes become alerts on the device and what tapping them opens. Server-side
 * actions (a comment through addSat, BoardAdmin posts, notices, new apps, a raw push) queue
 * pushes; `deliverPushes()` hands them to the device and gives how many went, each time 1 here.
 * The test then reads the NotificationManager's shadow, takes the intent a tap would send, and
 * starts that screen, which is expected to clear the notification.
 */
package com.sky.and.mania.acts.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.acts.etcs.NoticeView;
import com.sky.and.mania.acts.etcs.Suggest;
import com.sky.and.mania.acts.talk.Talk;

import maniaserver.BoardAdmin;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BoardPushTest extends AppTest {
	private NotificationManager nm() { return (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE); }

	/** The one notification shown now, opened as a tap on it would (its content intent). */
	private Intent openNotification() {
		// Requiring exactly one notification makes the chosen intent unambiguous; starting the
		// intent wrapped by its PendingIntent acts as the tap.
		assertEquals(1, shadowOf(nm()).getAllNotifications().size());
		Notification n=shadowOf(nm()).getAllNotifications().get(0);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void aCommentOnMyPostOpensIt() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "F");
		SkyDataMap sea=otherMember("바다", "M");
		String seq=post(me, "FREE", "주말 등산 가실 분").getAsString("BRD_SEQ");
		openMenu(Home.class);
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", sea.getAsString("USR_SEQ"));
		p.put("BRD_SEQ", seq);
		p.put("CNT", "저요!");
		assertEquals(1, call("maniam", "addSat", p).getAsInt("ResultCode"));

		assertEquals(1, deliverPushes());
		// With Home open, the comment push also shows a toast naming the commenter.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("바다"));
		BoardView bv=start(BoardView.class, openNotification());
		String t=texts(bv);
		assertTrue(t, t.contains("주말 등산 가실 분") && t.contains("저요!"));
		// Opening the post removes its notification.
		assertEquals(0, shadowOf(nm()).getAllNotifications().size());

		openMenu(Home.class);	// comments on two posts: each notification still opens its own post
		p.put("BRD_SEQ", post(me, "FREE", "점심 메뉴 추천").getAsString("BRD_SEQ"));
		p.put("CNT", "김밥이요");
		assertEquals(1, call("maniam", "addSat", p).getAsInt("ResultCode"));
		assertEquals(1, deliverPushes());
		p.put("BRD_SEQ", seq);
		assertEquals(1, call("maniam", "addSat", p).getAsInt("ResultCode"));
		assertEquals(1, deliverPushes());
		// Comments on two posts leave two notifications, and neither PendingIntent has been
		// cancelled by the other.
		assertEquals(2, shadowOf(nm()).getAllNotifications().size());
		for(Notification n : shadowOf(nm()).getAllNotifications())
			assertFalse(shadowOf(n.contentIntent).isCanceled());
	}

	@Test
	public void anAdminPostPopsUpOverTheApp() throws Exception {
		joinThisDevice("하늘", "F");
		openMenu(Home.class);
		SkyDataMap b=new SkyDataMap("BRD_KND_CD", "FREE");
		b.put("CNT", "이번 주 이벤트 안내");
		BoardAdmin.postBoard(srv, b);
		assertEquals(1, deliverPushes());

		// An admin post shows no notification: a NotiPop activity is started over the app, and its
		// view button finishes the pop-up and opens the post.
		Intent pop=shadowOf(app).getNextStartedActivity();
		assertEquals(NotiPop.class.getName(), pop.getComponent().getClassName());
		NotiPop np=start(NotiPop.class, pop);
		assertTrue(texts(np).contains(app.getString(R.string.senten_new_board_alram)));
		click(np, R.id.butView);
		assertTrue(np.isFinishing());
		BoardView bv=next(np, BoardView.class);
		assertTrue(texts(bv).contains("이번 주 이벤트 안내"));
	}

	@Test
	public void noticeAndNewAppPushesOpenTheirScreens() throws Exception {
		joinThisDevice("하늘", "F");
		openMenu(Home.class);
		String seq=BoardAdmin.postNotice(srv, "서비스 개편 안내", "새 기능이 추가되었습니다.").getAsString("BRD_SEQ");
		assertEquals(1, deliverPushes());
		Intent it=openNotification();
		assertEquals(NoticeView.class.getName(), it.getComponent().getClassName());
		NoticeView nv=start(NoticeView.class, it);
		// The notice push opens NoticeView, which loads the notice page ending in its BRD_SEQ.
		assertTrue(shadowOf((WebView)nv.findViewById(R.id.wvCont)).getLastLoadedUrl().endsWith("BRD_SEQ="+seq));
		assertEquals(0, shadowOf(nm()).getAllNotifications().size());

		SkyDataMap a=new SkyDataMap("APP_NM", "스카이매니아 영화");
		a.put("APP_CNT", "영화 팬 커뮤니티");
		a.put("AND_ID", "com.sky.and.mania.movie");
		BoardAdmin.addApp(srv, a);
		assertEquals(1, deliverPushes());
		it=openNotification();
		// A new-app push opens Suggest, whose app tab lists the app just added.
		assertEquals(Suggest.class.getName(), it.getComponent().getClassName());
		Suggest sg=start(Suggest.class, it);
		click(sg, R.id.tabApp);
		assertTrue(texts(sg).contains("스카이매니아 영화"));
		assertEquals(0, shadowOf(nm()).getAllNotifications().size());
	}

	@Test
	public void anOperatorMessageOpensTheFirstMenu() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "F");
		openMenu(Talk.class);
		srv.store.push(srv.store.user(me.getAsString("USR_SEQ")), "PUS_MSG", new SkyDataMap("CNT", "점검 안내"));	// no CLS
		assertEquals(1, deliverPushes());
		Intent it=openNotification();
		// With no CLS in the push data, the notification opens Home.
		assertEquals(Home.class.getName(), it.getComponent().getClassName());
		assertTrue(texts(start(Home.class, it)).contains("스카이매니아에 오신 것을 환영합니다"));	// MNU_ETC from POP_DATA
	}
}
