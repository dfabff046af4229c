/*
 * Covers notices. An admin-posted notice raises a push notification and appears in the list ahead
 * of the welcome notice. Opening it loads the server page in a WebView and cancels the
 * notification. The second test sets the server's app info to show a pop-up notice that names a
 * menu, and checks that its button closes the notice and that Home then opens that menu. page
 * fetches the URL that the WebView was given, so the body the server serves can be checked.
 */
package com.sky.and.mania.acts.etcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.acts.common.Home;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import maniaserver.BoardAdmin;

import org.junit.Test;

public class NoticesTest extends AppTest {
	/** The page the notice's WebView was asked to load, as the server serves it. */
	private static String page(String url) throws Exception {
		// try-with-resources closes the stream even if reading throws; bytes are decoded as UTF-8
		// so the Korean text compares correctly.
		try(InputStream in=new URL(url).openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}

	@Test
	public void readNoticeListAndNotice() throws Exception {
		joinThisDevice("하늘", "M");
		Home home=openMenu(Home.class);
		SkyDataMap brd=BoardAdmin.postNotice(srv, "점검 안내", "내일 새벽 2시에 점검합니다.");
		// Exactly one push must be pending: the one that the new notice triggered.
		assertEquals(1, deliverPushes());
		NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the FRD_BRD_NOTI_PUT base plus the board sequence, so each notice has its own
		// notification; for BRD_SEQ 5 it is the base plus 5.
		int notiId=PushProcessor.FRD_BRD_NOTI_PUT+brd.getAsInt("BRD_SEQ");
		assertNotNull(shadowOf(nm).getNotification(notiId));

		click(home, R.id.layNoti);
		Notices ns=next(home, Notices.class);
		String t=texts(ns);
		// Comparing indexOf values checks order: the new notice must be present and come before
		// the welcome notice. The list text is printed if this fails.
		assertTrue(t, t.indexOf("점검 안내")>=0 && t.indexOf("점검 안내")<t.indexOf("스카이매니아에 오신 것을 환영합니다"));

		row(ns, "점검 안내").findViewById(R.id.layRow).performClick();
		NoticeView nv=next(ns, NoticeView.class);
		assertTrue(texts(nv).contains("점검 안내"));
		String url=shadowOf((WebView)nv.findViewById(R.id.wvCont)).getLastLoadedUrl();
		assertEquals(srv.url()+"/etcs/mob_notice_cont.sky?MNA_CD=064&BRD_SEQ="+brd.getAsString("BRD_SEQ"), url);
		assertTrue(page(url).contains("내일 새벽 2시에 점검합니다."));
		// Opening the notice must cancel its own notification.
		assertNull(shadowOf(nm).getNotification(notiId));
	}

	/** The app's pop-up announcement names a menu: its button opens that menu. */
	@Test
	public void announcementOpensItsMenu() throws Exception {
		// The server's appinfo map is edited before the device joins, so Home reads the pop-up
		// settings when it first opens.
		SkyDataMap appinfo=srv.store.data.getAsSkyMap("appinfo");
		appinfo.put("NOTI_YN", "Y");
		appinfo.put("NOTI_URL", "/etcs/mob_notice_cont.sky?BRD_SEQ=1");
		// NOTI_MNU names the menu the button leads to; this test expects it to resolve to
		// DayStamp.
		appinfo.put("NOTI_MNU", "9");
		joinThisDevice("하늘", "M");
		Home home=openMenu(Home.class);
		// Home starts NoticeView by itself on opening; no tap is involved.
		NoticeView nv=next(home, NoticeView.class);
		assertEquals(srv.url()+"/etcs/mob_notice_cont.sky?BRD_SEQ=1", shadowOf((WebView)nv.findViewById(R.id.wvCont)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, nv.findViewById(R.id.butView).getVisibility());

		click(nv, R.id.butView);
		assertTrue(nv.isFinishing());
		// After the notice finishes, Home is resumed and is expected to start the menu named by
		// NOTI_MNU.
		resume(home);
		DayStamp ds=next(home, DayStamp.class);
		assertTrue(texts(ds).contains("출석체크"));
	}
}
