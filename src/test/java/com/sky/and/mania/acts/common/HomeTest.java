/*
 * Tests the Home menu and the WebHome variant. Home's ListView holds typed rows, marked by WHAT
 * values such as MENU, NOTI_TOP and NOTI_DATA, built from the server's notices and the menu's
 * MNU_ETC settings. The tests read row kinds from the adapter's maps, tap tiles and notice rows,
 * and check the intents Home starts. WebHome loads a server page and exposes a script interface
 * named "webhome", whose calls are run through `onScriptThread`.
 */
package com.sky.and.mania.acts.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.BoardNew;
import com.sky.and.mania.acts.etcs.NoticeView;
import com.sky.and.mania.acts.etcs.Notices;
import com.sky.and.mania.acts.oneln.OneLine;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import maniaserver.BoardAdmin;

import org.junit.Test;

public class HomeTest extends AppTest {
	/** The view of a list row the adapter makes, found by its kind (top image, notice button, notices, menu grid). */
	private static View row(ListView lv, String what) {
		// Gives the first row of that kind, built anew by getView with no recycled view, or null
		// when no row has it.
		for(int i=0; i<lv.getAdapter().getCount(); i++)
			if(((SkyDataMap)lv.getAdapter().getItem(i)).isEqual("WHAT", what)) return lv.getAdapter().getView(i, null, lv);
		return null;
	}

	@Test
	public void gridAndNotices() throws Exception {
		BoardAdmin.postNotice(srv, "서버 점검 안내", "내일 새벽 2시부터 점검합니다.");
		joinThisDevice("하늘", "F");
		Home home=openMenu(Home.class);
		ListView lv=(ListView)home.findViewById(R.id.lstNoti);
		String t=listTexts(lv);
		assertTrue(t, t.contains("서버 점검 안내") && t.contains("스카이매니아에 오신 것을 환영합니다"));
		// The admin notice is listed before the welcome text.
		assertTrue(t.indexOf("서버 점검 안내")<t.indexOf("스카이매니아에 오신"));

		ViewGroup grid=(ViewGroup)row(lv, "MENU");
		// MNU=3&3&2 makes three grid rows of 3, 3 and 2 tiles, so the 5th tile is the second
		// button of row 1 (0-based): 3 + 2.
		assertEquals(3, grid.getChildCount());	// MNU=3&3&2
		grid.getChildAt(1).findViewById(R.id.butMenu2).performClick();	// the 5th tile: 한줄톡
		Intent it=shadowOf(home).getNextStartedActivity();
		assertEquals(OneLine.class.getName(), it.getComponent().getClassName());
		assertEquals("한줄톡", it.getStringExtra("TITLE"));
		assertFalse(home.isFinishing());
		grid.getChildAt(0).findViewById(R.id.butMenu1).performClick();	// 게시판, with its own boards
		it=shadowOf(home).getNextStartedActivity();
		assertEquals(BoardNew.class.getName(), it.getComponent().getClassName());
		// Boards are passed in BRDS as entries joined by "!", each entry's fields joined by "_".
		assertEquals("FREE_ALL_Y_자유게시판_NOR!PHOTO_ALL_Y_포토_IMG", it.getStringExtra("BRDS"));

		// Clicks every row titled as the notice; the NoticeView it starts loads mob_notice_cont.
		for(int i=0; i<lv.getAdapter().getCount(); i++) {
			if(!((SkyDataMap)lv.getAdapter().getItem(i)).isEqual("TIT", "서버 점검 안내")) continue;
			lv.getAdapter().getView(i, null, lv).findViewById(R.id.layRow).performClick();
		}
		it=shadowOf(home).getNextStartedActivity();
		assertEquals(NoticeView.class.getName(), it.getComponent().getClassName());
		NoticeView nv=start(NoticeView.class, it);
		assertTrue(shadowOf((WebView)nv.findViewById(R.id.wvCont)).getLastLoadedUrl().contains("/etcs/mob_notice_cont.sky"));

		// The NOTI_TOP row opens the full notices list.
		row(lv, "NOTI_TOP").performClick();
		assertEquals(Notices.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeWithoutNoticesShowsItsGrid() throws Exception {
		for(SkyDataMap m : srv.store.data.getAsSkyList("mainmenulist"))
			if(m.isEqual("MNU_CLS", Home.class.getName())) m.put("MNU_ETC", "MNU=4&4|NOTI_YN=N");
		joinThisDevice("하늘", "F");
		Home home=openMenu(Home.class);
		ListView lv=(ListView)home.findViewById(R.id.lstNoti);
		View grid=row(lv, "MENU");
		assertNotNull("no grid", grid);
		assertEquals(2, ((ViewGroup)grid).getChildCount());
		assertNull(row(lv, "NOTI_DATA"));
	}

	@Test
	public void webHomeAndItsScriptBridge() throws Exception {
		joinThisDevice("하늘", "F");
		WebHome wh=openMenu(WebHome.class);
		WebView wv=(WebView)wh.findViewById(R.id.wvCont);
		String url=shadowOf(wv).getLastLoadedUrl();
		// The page address carries the app code and the member's USR_SEQ; the page served refers
		// to the bridge's actContents.
		assertTrue(url, url.startsWith(srv.url()+"/etcs/webhome.sky?MNA_CD=064&USR_SEQ="));
		String page;
		try(InputStream in=new URL(url).openStream()) { page=new String(in.readAllBytes(), StandardCharsets.UTF_8); }
		assertTrue(page, page.contains("webhome.actContents"));

		// what the page's links call, on the WebView's script thread
		final WebHomeJavaScriptBridge js=(WebHomeJavaScriptBridge)shadowOf(wv).getJavascriptInterface("webhome");
		// toggleMenu opens the side menu, whose terms-of-use text is checked.
		onScriptThread(() -> js.toggleMenu(""));
		assertTrue(texts(wh).contains(app.getString(R.string.phase_use_rule)));
		// actContents takes JSON keyed by WHAT: MENU_TOGGLE, OPEN_POP (NoticeView at NOTI_URL,
		// with appinfo), MENU_GO (menu 1, tab 2: BoardNew with TAB_IDX 2).
		onScriptThread(() -> js.actContents("{\"WHAT\":\"MENU_TOGGLE\"}"));
		onScriptThread(() -> js.actContents("{\"WHAT\":\"OPEN_POP\",\"NOTI_URL\":\""+srv.url()+"/etcs/mob_notice_cont.sky?MNA_CD=064&BRD_SEQ=1\"}"));
		Intent it=shadowOf(wh).getNextStartedActivity();
		assertEquals(NoticeView.class.getName(), it.getComponent().getClassName());
		assertNotNull(it.getStringExtra("appinfo"));
		onScriptThread(() -> js.actContents("{\"WHAT\":\"MENU_GO\",\"MENU_IDX\":1,\"TAB_IDX\":2}"));
		it=shadowOf(wh).getNextStartedActivity();
		assertEquals(BoardNew.class.getName(), it.getComponent().getClassName());
		assertEquals(2, it.getIntExtra("TAB_IDX", 0));
	}

	private void onScriptThread(Runnable r) throws Exception {
		// The one-slot array carries a failure back from the lambda; join makes the checks run
		// after the call, and a failure is rethrown as an AssertionError with its cause.
		final Throwable[] err={null};
		Thread t=new Thread(() -> { try { r.run(); } catch(Throwable e) { err[0]=e; } }, "JavaBridge");
		t.start();
		t.join();
		settle();
		if(err[0]!=null) throw new AssertionError("the script call failed: "+err[0], err[0]);
	}
}
