/*
 * Tests of the star ranking screens, run against a test server whose store the tests seed and then
 * inspect. The helper given writes heart donations into the strgives table before a screen opens,
 * so each test seeds first, then opens Rank from the menu and follows the activities it starts.
 * Checks read the views' joined text, toasts and dialog questions, and finally the server's rank,
 * image and user rows.
 */
package com.sky.and.mania.acts.etcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RankTest extends AppTest {
	/** Hearts a member gave a star (as cas/doStrPnt records them), daysAgo days ago. */
	private void given(SkyDataMap who, String strRnkSeq, int amt, int daysAgo) {
		SkyDataMap g=new SkyDataMap("STR_RNK_SEQ", strRnkSeq);
		g.put("USR_SEQ", who.getAsString("USR_SEQ"));
		g.put("AMT", String.valueOf(amt));
		// REG_DTM is epoch milliseconds; the 24L keeps the product long, since 40 days is
		// 3,456,000,000 ms, above the int maximum of 2,147,483,647.
		g.put("REG_DTM", String.valueOf(System.currentTimeMillis()-daysAgo*24L*3600*1000));
		srv.store.table("strgives").add(g);
	}

	@Test
	public void starRankingAndContributors() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		given(minji, "2", 30, 0);
		given(me, "3", 50, 0);
		// After day 40 of the year the 100-heart gift is dated 40 days back, still inside this
		// year so the yearly tab counts it; early in the year it falls back to today.
		given(minji, "1", 100, Calendar.getInstance().get(Calendar.DAY_OF_YEAR)>40?40:0);
		Rank rk=openMenu(Rank.class);
		assertTrue(texts(rk).contains("일일랭킹\n주간랭킹\n월간랭킹\n연간랭킹\n"));
		String day=texts(rk.getFragmentView(0));
		// The daily tab orders stars by hearts, so 별빛 with 50 must come before 바다 with 30, each
		// followed by its top giver.
		assertTrue(day, day.indexOf("별빛\n50 개\n1.지훈")>=0 && day.indexOf("별빛")<day.indexOf("바다\n30 개\n1.민지"));

		clickText(rk, "연간랭킹");
		assertTrue(texts(rk.getFragmentView(3)).startsWith("하늘\n100 개\n1.민지"));
		row(rk.getFragmentView(3), "하늘").findViewById(R.id.layRow).performClick();
		String year=texts(next(rk, RankOne.class).getFragmentView(3));	// opened on its year tab, it lists each once
		// indexOf equal to lastIndexOf means 민지 appears no more than once on the year tab.
		assertEquals(year, year.indexOf("민지"), year.lastIndexOf("민지"));

		// 별빛's contributors (day): I am the first, so I may change its picture
		clickText(rk, "일일랭킹");
		row(rk.getFragmentView(0), "별빛").findViewById(R.id.layRow).performClick();
		RankOne one=next(rk, RankOne.class);
		View page=one.getFragmentView(0);
		assertTrue(texts(page).contains("이미지 변경\n1\n지훈\n기부횟수:1\n"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.butImgChange).getVisibility());

		page.findViewById(R.id.butLnkGo).performClick();
		Intent lnk=shadowOf(one).getNextStartedActivity();
		assertEquals("https://m.naver.com", lnk.getDataString());

		page.findViewById(R.id.butImgChange).performClick();
		Intent pick=shadowOf(one).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File img=picture("star.png", 64, 48);
		// The picked file's Uri is handed back as if the gallery had returned it.
		shadowOf(one).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		assertEquals("별빛님의 이미지를 변경 하시겠습니까?", question());
		clickInDialog(R.id.butPositive);
		assertEquals("이미지가 변경 되었습니다.", ShadowToast.getTextOfLatestToast());
		// Because the change was made from the daily tab, the server records the new image under
		// DAY_IMG_SEQ of star 3's rank row.
		String imgSeq=srv.store.find("ranks", "STR_RNK_SEQ", "3").getAsString("DAY_IMG_SEQ");
		assertNotNull(srv.store.image("file", imgSeq));
	}

	/** Only the first contributor may change a star's picture: the button is hidden for the others, the server refuses them. */
	@Test
	public void pictureOnlyByFirstContributor() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		given(minji, "2", 30, 0);
		given(me, "2", 10, 0);
		Rank rk=openMenu(Rank.class);
		row(rk.getFragmentView(0), "바다").findViewById(R.id.layRow).performClick();
		RankOne one=next(rk, RankOne.class);
		String t=texts(one.getFragmentView(0));
		// 민지's 30 hearts beat my 10, so she is ranked 1 with her total listed before my row at
		// rank 2.
		assertTrue(t, t.contains("1\n민지\n기부횟수:1\n") && t.indexOf("민지")<t.indexOf("30 개") && t.indexOf("30 개")<t.indexOf("2\n지훈\n"));
		assertEquals(View.GONE, one.getFragmentView(0).findViewById(R.id.butImgChange).getVisibility());
		// Calling the server directly, as the hidden button would, checks that the refusal does
		// not depend on the button being hidden.
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", me.getAsString("USR_SEQ"));
		p.put("STR_RNK_SEQ", "2");
		p.put("WHAT", "DAY");
		assertEquals("기여 1위만 이미지를 바꿀 수 있습니다.", call("maniam", "setStrRankImg", p).getAsString("ErrSt"));
	}

	@Test
	public void giveHeartsToStar() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		// Hearts are granted on the server before the screen opens, so the popup reads 100.
		srv.store.user(me.getAsString("USR_SEQ")).put("STR_PNT", "100");
		Rank rk=openMenu(Rank.class);
		row(rk.getFragmentView(0), "바다").findViewById(R.id.butGive).performClick();
		RankGivePop pop=next(rk, RankGivePop.class);
		assertTrue(texts(pop).contains("보유 하트 : 100 개"));

		click(pop, R.id.butOk);
		assertEquals("기부할 하트를 입력하세요.", ShadowToast.getTextOfLatestToast());
		EditText et=(EditText)pop.findViewById(R.id.etStrPnt);
		et.setText("200");
		click(pop, R.id.butOk);
		assertEquals("보유하신 하트가 부족합니다.", ShadowToast.getTextOfLatestToast());
		et.setText("30");
		click(pop, R.id.butOk);
		assertEquals("하트 30 개를 바다에 기부 하시겠습니까?", question());
		clickInDialog(R.id.butPositive);
		assertEquals("하트 30개를 바다에 기부했습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(pop.isFinishing());
		// 100 held minus 30 given leaves 70.
		assertEquals("70", srv.store.user(me.getAsString("USR_SEQ")).getAsString("STR_PNT"));

		// Resuming reloads the ranking so the new donation appears at the top of the daily tab.
		resume(rk);
		assertTrue(texts(rk.getFragmentView(0)).startsWith("바다\n30 개\n1.지훈"));
	}
}
