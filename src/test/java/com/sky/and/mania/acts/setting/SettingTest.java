/*
 * Checks the settings screen's alarm page and its comments tab. Choices kept by the server are
 * read back from the store's user row after each click: push subscriptions, whose talks are
 * received, and meeting availability with its timeout. Alarms kept only on the device are read
 * from the local info in doc. Check icons are compared by the drawable resource they were made
 * from.
 */
package com.sky.and.mania.acts.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.doc;

import maniaserver.BoardAdmin;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AppTest {
	/**
	 * True when the ImageView with that id on the page was set from R.drawable.check_on; any other
	 * drawable counts as unchecked.
	 */
	private static boolean checked(View page, int ivId) {
		return shadowOf(((ImageView)page.findViewById(ivId)).getDrawable()).getCreatedFromResId()==R.drawable.check_on;
	}

	@Test
	public void pushSubscriptionsAndTalkFrom() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		Setting st=openMenu(Setting.class);
		View alm=st.getFragmentView(0);
		// A new member starts subscribed to notices and receiving talks from everyone.
		assertTrue(checked(alm, R.id.ivNotice) && checked(alm, R.id.ivTlkAll));

		click(st, R.id.butNotice);
		SkyDataMap row=srv.store.user(me.getAsString("USR_SEQ"));
		assertEquals("N", row.getAsString("ALM_NOT"));
		// Turning notices off leaves the app alarm icon (ivApp) checked.
		assertTrue(!checked(alm, R.id.ivNotice) && checked(alm, R.id.ivApp));
		BoardAdmin.postNotice(srv, "점검 안내", "내일 점검합니다.");
		// With notices off, the notice the board admin posts reaches this device as no push at
		// all.
		assertEquals(0, deliverPushes());

		// The talk options are exclusive. Tapping butTlkAll while it is on moves the server value
		// to FRD with ivTlkFrdYou checked, and butTlkFrdMine then sets MINE.
		click(st, R.id.butTlkAll);
		assertEquals("FRD", row.getAsString("TLK_REV"));
		assertTrue(checked(alm, R.id.ivTlkFrdYou) && !checked(alm, R.id.ivTlkAll));
		click(st, R.id.butTlkFrdMine);
		assertEquals("MINE", row.getAsString("TLK_REV"));
		assertTrue(checked(alm, R.id.ivTlkFrdMine) && !checked(alm, R.id.ivTlkFrdYou));
		// Tapping the MINE option again cannot turn it off: a toast refuses, and the server value
		// stays MINE.
		click(st, R.id.butTlkFrdMine);
		assertEquals("내 친구의 톡 받기는 끌 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("MINE", row.getAsString("TLK_REV"));
	}

	/** The alarms of this device: sound, vibration per kind and volume, kept in the local DB. */
	@Test
	public void localAlarms() throws Exception {
		joinThisDevice("하늘", "M");
		Setting st=openMenu(Setting.class);
		View alm=st.getFragmentView(0);
		// Each button toggles one flag from its default, so one click each sets the three flags to
		// N; the volume is set directly on the SeekBar.
		click(st, R.id.butMmcVSound);
		click(st, R.id.butBaseSound);
		click(st, R.id.butTlkOneVVibe);
		((SeekBar)alm.findViewById(R.id.sbSndVol)).setProgress(30);
		SkyDataMap mi=doc.git().getMyInfo();
		assertEquals("N N N 30", mi.getAsString("MMC_V_SND")+" "+mi.getAsString("ALM_BAS_SND")+" "+mi.getAsString("TLK_ONE_V_VIB")+" "+mi.getAsString("SND_VOL"));
		// Turning off vibration for one-to-one talks leaves that kind's sound option checked.
		assertTrue(!checked(alm, R.id.ivMmcVSound) && !checked(alm, R.id.ivBaseSound) && checked(alm, R.id.ivTlkOneVSound));
	}

	/** Meeting (NMC) availability and the time after which it turns off by itself, kept by the server. */
	@Test
	public void meetingAvailability() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		Setting st=openMenu(Setting.class);
		View alm=st.getFragmentView(0);
		assertTrue(checked(alm, R.id.ivOnoff));
		// Availability starts on, and one click sets ON_YN to N on the server.
		click(st, R.id.butOnOff);
		SkyDataMap row=srv.store.user(me.getAsString("USR_SEQ"));
		assertEquals("N", row.getAsString("ON_YN"));
		assertTrue(!checked(alm, R.id.ivOnoff));

		click(st, R.id.butSelOnMin);
		// The server keeps only the minutes, 30, while the label shows the full menu text.
		choose("30분 후 해제");
		assertEquals("30", row.getAsString("ON_MIN"));
		assertEquals("30분 후 해제", ((TextView)alm.findViewById(R.id.tvSelOnMin)).getText().toString());
	}

	@Test
	public void myCommentsOpenTheirPosts() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		// The comment is added by a server call on board post 1, giving the tab one entry. Tapping
		// its row opens that post, whose body and comment are both checked.
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", me.getAsString("USR_SEQ"));
		p.put("BRD_SEQ", "1");
		p.put("CNT", "반갑습니다!");
		assertEquals(1, call("maniam", "addSat", p).getAsInt("ResultCode"));
		Setting st=openMenu(Setting.class);
		click(st, R.id.tabMysat);
		assertTrue(texts(st.getFragmentView(1)).contains("반갑습니다!"));
		row(st, "반갑습니다!").findViewById(R.id.layRow).performClick();
		BoardView bv=next(st, BoardView.class);
		String t=texts(bv);
		assertTrue(t, t.contains("스카이매니아를 설치해 주셔서 고맙습니다.") && t.contains("반갑습니다!"));
	}
}
