/*
 * Tests for Home's slide menu, each starting a device joined on the stub server through Starter
 * until it lands on Home. The first test opens the menu and checks the screen or intent extras
 * each row starts. The second feeds unread talks, channel messages, matching requests and app
 * notices in, and reads the badge on each row. The third sets a notice in the server's appinfo and
 * follows it from NoticeView back into a menu. The menuRow and badge helpers find rows by their
 * shown label, so a renamed menu label breaks these tests.
 */
package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.Starter;
import com.sky.and.mania.acts.common.Home;
import com.sky.and.mania.acts.common.WebShow;
import com.sky.and.mania.acts.etcs.NoticeView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.acts.talk.Talk;

import org.junit.Test;

public class MainMenuTest extends AppTest {
	@Test
	public void slideMenuOpensScreens() throws Exception {
		joinThisDevice("하늘", "M");
		Home home=next(start(Starter.class), Home.class);
		click(home, R.id.ivTop);	// the slide menu opens
		View menu=home.findViewById(R.id.layMenu);
		assertTrue(menu.isShown());
		// The nick label joins the nickname and the gender word with a slash, so gender "M" shows
		// as the word_male string.
		assertEquals("하늘/"+app.getString(R.string.word_male), ((TextView)home.findViewById(R.id.tvNick)).getText().toString());

		click(home, R.id.layMSUseRule);
		WebShow rule=next(home, WebShow.class);
		assertTrue(texts(rule).contains(app.getString(R.string.phase_use_rule)));
		// The use-rule page opens inside WebShow from the stub server, and the test reads the url
		// its WebView last loaded.
		assertEquals(srv.url()+"/etcs/mob_agree.sky?MNA_CD=064", shadowOf((WebView)rule.findViewById(R.id.wvCont)).getLastLoadedUrl());
		click(home, R.id.layMSPrivate);
		// The privacy row is checked only by the "url" extra of the intent it starts, not by
		// opening that screen.
		assertEquals(srv.url()+"/etcs/mob_private.sky?MNA_CD=064", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
		click(home, R.id.butMSModify);
		assertEquals(MyInfo.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		menuRow(home, "톡").findViewById(R.id.layButton).performClick();
		Intent talk=shadowOf(home).getNextStartedActivity();
		assertEquals(Talk.class.getName(), talk.getComponent().getClassName());
		// The Talk intent carries menu index 2, SEARCH_YN "Y" and the row's title as extras.
		assertEquals(2, talk.getIntExtra("MENU_IDX", -1));
		assertEquals("Y", talk.getStringExtra("SEARCH_YN"));
		assertEquals("톡", talk.getStringExtra("TITLE"));
		assertTrue(home.isFinishing());	// FIN_YN=Y
	}

	@Test
	public void menuShowsUnreadBadges() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		SkyDataMap other=otherMember("바다", "F");
		Home home=next(start(Starter.class), Home.class);
		// With nothing unread yet, the talk row's badge view is GONE.
		assertEquals(View.GONE, menuRow(home, "톡").findViewById(R.id.tvBadge).getVisibility());

		// two unread talks come with a talk sync (as getChkDatas answers), then pushes of a channel, an NMC request and an app
		SkyDataMap tlk=new SkyDataMap("TLK_SEQ", "1");
		// MUL_YN "N" makes this a one-to-one talk, with the other member as its target.
		tlk.put("MUL_YN", "N");
		tlk.put("TAR_SEQ", other.getAsString("USR_SEQ"));
		SkyDataList cnts=new SkyDataList();
		// Two counts, each with MY_RED_YN "N", so the talk badge is expected to read "2".
		for(int i=1; i<=2; i++) {
			SkyDataMap c=new SkyDataMap("TLK_CNT_SEQ", String.valueOf(i));
			c.put("TLK_SEQ", "1");
			c.put("USR_SEQ", other.getAsString("USR_SEQ"));
			c.put("CNT", "안녕"+i);
			c.put("MY_RED_YN", "N");
			cnts.add(c);
		}
		SkyDataList tlks=new SkyDataList();
		tlks.add(tlk);
		// The talk is written straight into the local store the way a talk sync would do it, so it
		// is not a push and is not counted at 95.
		PushProcessor.git().processTlkDataToDb(srv.store.chkDat(), tlks, cnts);
		SkyDataMap u=srv.store.user(me.getAsString("USR_SEQ"));
		SkyDataMap cht=new SkyDataMap("CHT_SEQ", "7");
		cht.put("CHT_CNT_SEQ", "1");
		cht.put("USR_SEQ", other.getAsString("USR_SEQ"));
		cht.put("NICK", "바다");
		cht.put("CNT", "반가워요");
		// The channel message, the matching request and the app notice are queued on the server
		// for this user as pushes.
		srv.store.push(u, "CHT_CNT", cht);
		SkyDataMap ask=new SkyDataMap("NMC_SEQ", "3");
		ask.put("ASK_FLG", "ASK");
		ask.put("USR_SEQ", other.getAsString("USR_SEQ"));
		ask.put("TLK_NM", "바다");
		ask.put("ASK_ST", "대화해요");
		srv.store.push(u, "NMC_ASK", ask);
		SkyDataMap appPush=new SkyDataMap("APP_SEQ", "1");
		appPush.put("APP_NM", "스카이매니아 뮤직");
		srv.store.push(u, "APP", appPush);
		// deliverPushes answers how many pushes it handed over: the three queued above.
		assertEquals(3, deliverPushes());

		// The talk badge shows the unread count, while the channel, matching and app rows show
		// only an "N" mark.
		assertEquals("2", badge(home, "톡"));
		assertEquals("N", badge(home, "채널"));
		assertEquals("N", badge(home, "매칭"));
		assertEquals("N", badge(home, "추천앱"));
		// The board row has no badge, and badge answers null for any badge that is not VISIBLE.
		assertNull(badge(home, "게시판"));
	}

	@Test
	public void noticePopUpOpensItsMenu() throws Exception {
		// The appinfo the server answers at start is changed before the app starts, so Home sees
		// the notice on its first start.
		SkyDataMap appinfo=srv.store.data.getAsSkyMap("appinfo");
		appinfo.put("NOTI_YN", "Y");
		appinfo.put("NOTI_URL", "/etcs/mob_notice_cont.sky?MNA_CD=064&BRD_SEQ=1");
		appinfo.put("NOTI_MNU", "3");
		joinThisDevice("하늘", "M");
		Home home=next(start(Starter.class), Home.class);
		NoticeView nv=next(home, NoticeView.class);
		assertEquals(srv.url()+"/etcs/mob_notice_cont.sky?MNA_CD=064&BRD_SEQ=1", shadowOf((WebView)nv.findViewById(R.id.wvCont)).getLastLoadedUrl());
		// A second resume of Home starts nothing, because the notice has already been shown.
		resume(home);	// shown once in NOTI_HOR hours
		assertNull(shadowOf(home).getNextStartedActivity());

		click(nv, R.id.butView);	// "go to it": the menu NOTI_MNU names opens
		assertTrue(nv.isFinishing());
		// The menu opens on Home's next resume, after NoticeView has finished.
		resume(home);
		assertEquals(Talk.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** The row of the slide menu showing a menu name. */
	private static View menuRow(Activity act, String name) {
		// Menu rows are the direct children of layMenu, and each row holds a tvMenu label.
		ViewGroup lay=act.findViewById(R.id.layMenu);
		for(int i=0; i<lay.getChildCount(); i++) {
			View row=lay.getChildAt(i);
			if(name.equals(((TextView)row.findViewById(R.id.tvMenu)).getText().toString())) return row;
		}
		// Throwing here fails the test with the menu's name, instead of a NullPointerException
		// later.
		throw new AssertionError("no menu "+name);
	}
	private static String badge(Activity act, String name) {
		TextView tv=menuRow(act, name).findViewById(R.id.tvBadge);
		// Answers the badge text only when it is VISIBLE, so GONE and INVISIBLE both come back as
		// null.
		return tv.getVisibility()==View.VISIBLE?tv.getText().toString():null;
	}
}
