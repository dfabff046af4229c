/*
 * Tests of OneMemberView, the profile of another member. seaFromMyFriends builds that member on
 * the stub server by direct calls (status, a follow, a post, two album pictures) and opens the
 * profile the way a user does from Talk's friends tab; the other tests start the screen directly
 * with a TAR_SEQ extra. Each test checks the shown texts, the relation or points kept by the
 * server after a button, and the screen started next. drawn() lets list smooth scrolls run before
 * rows are tapped.
 */
package com.sky.and.mania.acts.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.ActImageViewer;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.acts.cas.InAppPay;
import com.sky.and.mania.acts.talk.Talk;
import com.sky.and.mania.acts.talk.TalkDlg;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OneMemberViewTest extends AppTest {
	/**
	 * me is this device's member and sea the member whose profile is viewed; each test sets them.
	 */
	private SkyDataMap me, sea;

	private SkyDataMap as(SkyDataMap who) {
		// A new map each call, since callers add their own keys to it.
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", who.getAsString("USR_SEQ"));
		return p;
	}

	/** The screen drawn for a while as the device draws its frames: its smooth scrolls move on as they are drawn. */
	private static void drawn(Activity act) {
		// The bitmap only serves as a drawing target; 30 frames of 50 ms give the looper 1.5 s of
		// time.
		Bitmap bm=Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		for(int i=0; i<30; i++) {
			act.getWindow().getDecorView().draw(new Canvas(bm));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** 바다 (who follows 하늘) with a status, a post and two album pictures; 하늘 opens his profile from her friends tab. */
	private OneMemberView seaFromMyFriends() throws Exception {
		me=joinThisDevice("하늘", "F");
		sea=otherMember("바다", "M");
		SkyDataMap p=as(sea);
		p.put("USR_STS_ST", "바다가 좋아");
		assertEquals(1, call("maniam", "saveUserInfo", p).getAsInt("ResultCode"));
		p=as(sea);
		p.put("TAR_SEQ", me.getAsString("USR_SEQ"));
		// sea follows me, which puts sea in my friends tab.
		call("maniam", "doFriend", p);
		post(sea, "FREE", "바다의 첫 글");
		callWithFile("maniam", "addUserImage", as(sea), picture("a1.png", 60, 40));
		callWithFile("maniam", "addUserImage", as(sea), picture("a2.png", 40, 60));
		Talk t=openMenu(Talk.class);
		// Fragment 0 of Talk is the friends tab; tapping a row's picture opens that member's
		// profile.
		row(t.getFragmentView(0), "바다").findViewById(R.id.ivUsrImg).performClick();
		settle();
		return next(t, OneMemberView.class);
	}

	@Test
	public void viewAMemberAndActFromIt() throws Exception {
		OneMemberView ov=seaFromMyFriends();
		assertEquals(sea.getAsString("USR_SEQ"), ov.getIntent().getStringExtra("TAR_SEQ"));
		assertEquals("바다", ((TextView)ov.findViewById(R.id.hdrTitle)).getText().toString());
		// M is shown as 남자 after the nick.
		assertEquals("바다/남자", ((TextView)ov.findViewById(R.id.tvNick)).getText().toString());
		assertEquals("바다가 좋아", ((TextView)ov.findViewById(R.id.tvUsrStsSt)).getText().toString());
		// Opening the profile counted as one visit.
		assertEquals("프로필 방문수 : 1", ((TextView)ov.findViewById(R.id.tvVitNum)).getText().toString());
		// The count comes from the two addUserImage calls.
		assertEquals("앨범(2)", ((TextView)ov.findViewById(R.id.tvBut005)).getText().toString());

		// but003 toggles following: T after the first click, empty after the second.
		click(ov, R.id.but003);
		assertEquals("T", srv.store.myRel(me.getAsString("USR_SEQ"), sea.getAsString("USR_SEQ")));
		assertEquals(app.getString(R.string.phase_del_friend), ((TextView)ov.findViewById(R.id.tvBut003)).getText().toString());
		click(ov, R.id.but003);
		assertEquals("", srv.store.myRel(me.getAsString("USR_SEQ"), sea.getAsString("USR_SEQ")));

		// but004 blocks (B); while blocked, but001 only shows a toast instead of opening a talk.
		click(ov, R.id.but004);
		assertEquals("B", srv.store.myRel(me.getAsString("USR_SEQ"), sea.getAsString("USR_SEQ")));
		assertEquals(app.getString(R.string.phase_unblock), ((TextView)ov.findViewById(R.id.tvBut004)).getText().toString());
		click(ov, R.id.but001);
		assertEquals(app.getString(R.string.senten_cann_talk), ShadowToast.getTextOfLatestToast());
		click(ov, R.id.but004);
		assertEquals("", srv.store.myRel(me.getAsString("USR_SEQ"), sea.getAsString("USR_SEQ")));
		click(ov, R.id.but001);
		TalkDlg d=next(ov, TalkDlg.class);
		assertEquals("바다", ((TextView)d.findViewById(R.id.hdrTitle)).getText().toString());

		// but002 fills lstMain with the member's posts.
		click(ov, R.id.but002);
		ListView lv=ov.findViewById(R.id.lstMain);
		assertTrue(listTexts(lv).contains("바다의 첫 글"));
		drawn(ov);	// the list has scrolled up over the profile
		// A row made fresh by the adapter carries the same click on layRow, which opens BoardView.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.layRow).performClick();
		Intent it=shadowOf(ov).getNextStartedActivity();
		assertEquals(BoardView.class.getName(), it.getComponent().getClassName());

		click(ov, R.id.ivUsrImg);
		it=shadowOf(ov).getNextStartedActivity();
		assertEquals(ActImageViewer.class.getName(), it.getComponent().getClassName());
		// The profile picture opens in the image viewer with the prf URL of this member.
		assertTrue(it.getStringExtra("URL").contains("/img/prf.sky?USR_SEQ="+sea.getAsString("USR_SEQ")+"&MNA_CD=064"));
	}

	/** The album list costs premium points (appinfo PAY_TARGET usrimg); its pictures are for premium members. */
	@Test
	public void albumOfAMember() throws Exception {
		OneMemberView ov=seaFromMyFriends();
		int pnt=srv.store.user(me.getAsString("USR_SEQ")).getAsInt("PNT");
		click(ov, R.id.but005);
		// The test expects 50 points to be taken when the album list opens.
		assertEquals(pnt-50, srv.store.user(me.getAsString("USR_SEQ")).getAsInt("PNT"));
		ListView lv=ov.findViewById(R.id.lstMain);
		assertEquals(2, lv.getAdapter().getCount());
		drawn(ov);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.ivImg).performClick();
		// Without premium, tapping a picture toasts and opens InAppPay.
		assertEquals(app.getString(R.string.senten_only_payuser), ShadowToast.getTextOfLatestToast());
		assertEquals(InAppPay.class.getName(), shadowOf(ov).getNextStartedActivity().getComponent().getClassName());

		// PAY_YN is set in the store directly; the resume makes the screen read the pay info
		// again.
		srv.store.user(me.getAsString("USR_SEQ")).put("PAY_YN", "Y");	// 하늘 bought the premium membership
		resume(ov);	// checkMyPayInfo
		// FIL_SEQ of the second album row, in the store's order, which the viewer must open on.
		String second=srv.store.all("usrimgs", "USR_SEQ", sea.getAsString("USR_SEQ")).get(1).getAsString("FIL_SEQ");
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.ivImg).performClick();
		BoardImageViewer iv=next(ov, BoardImageViewer.class);
		assertEquals(second, iv.getIntent().getStringExtra("imgseq"));
		assertEquals("2/2", ((TextView)iv.findViewById(R.id.hdrCount)).getText().toString());
		// Images load on the loader's own thread, so the test waits for the drawable.
		waitFor(() -> ((ImageView)iv.getFragmentView(1).findViewById(R.id.ivImage)).getDrawable()!=null);
	}

	/** Scrolled to its end, the post list pages on (one visit counted); shown another member, it holds only hers. */
	@Test
	public void postsPageOnAndAnotherMemberReplacesThem() throws Exception {
		me=joinThisDevice("하늘", "F");
		sea=otherMember("바다", "M");
		SkyDataMap cloud=otherMember("구름", "F");
		// 21 posts, so the first page does not hold them all; selecting row 19 reaches the list's
		// end and loads the rest.
		for(int i=1; i<=21; i++) post(sea, "FREE", "바다의 글 "+i);
		post(cloud, "FREE", "구름의 글");
		OneMemberView ov=start(OneMemberView.class, new Intent(app, OneMemberView.class).putExtra("TAR_SEQ", sea.getAsString("USR_SEQ")));
		ListView lv=ov.findViewById(R.id.lstMain);
		lv.setSelection(19);
		settle();
		assertEquals(21, lv.getAdapter().getCount());
		// Loading further pages does not count another visit.
		assertEquals(1, srv.store.user(sea.getAsString("USR_SEQ")).getAsInt("VIT_NUM"));

		// The same screen gets the new TAR_SEQ and must replace the list, not append to it.
		newIntent(ov, new Intent(app, OneMemberView.class).putExtra("TAR_SEQ", cloud.getAsString("USR_SEQ")));
		assertEquals("구름", ((TextView)ov.findViewById(R.id.hdrTitle)).getText().toString());
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(listTexts(lv).contains("구름의 글"));
	}

	/** A background picture over the loader's 2 MB limit is not loaded; the profile picture is. */
	@Test
	public void backgroundOverTheLimitIsNotLoaded() throws Exception {
		me=joinThisDevice("하늘", "F");
		sea=otherMember("바다", "M");
		byte[] png=java.nio.file.Files.readAllBytes(picture("bkg.png", 64, 48).toPath());
		srv.store.image("prf", sea.getAsString("USR_SEQ"), png);
		// copyOf pads the PNG with zeros to 3 MB, over the loader's 2 MB limit.
		srv.store.image("bkg", sea.getAsString("USR_SEQ"), java.util.Arrays.copyOf(png, 3*1024*1024));
		OneMemberView ov=start(OneMemberView.class, new Intent(app, OneMemberView.class).putExtra("TAR_SEQ", sea.getAsString("USR_SEQ")));
		// Waiting for the profile picture proves the loader has run, so the empty background is
		// not just unfinished.
		waitFor(() -> ((ImageView)ov.findViewById(R.id.ivUsrImg)).getDrawable()!=null);
		assertNull(((ImageView)ov.findViewById(R.id.ivBkg)).getDrawable());
	}
}
