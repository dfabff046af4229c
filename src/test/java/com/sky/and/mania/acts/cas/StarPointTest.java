/*
 * Tests the StarPoint screen: its balance after a donation made through the server, a refused
 * star-point purchase, an offer wall without offers, and the log. The balance is seeded on the
 * user row, then 30 of 100 is spent with cas/doStrPnt, so every check expects 70.
 */
package com.sky.and.mania.acts.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StarPointTest extends AppTest {
	@Test
	public void starPoints() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		srv.store.user(me.getAsString("USR_SEQ")).put("STR_PNT", "100");	// given by the operator
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", me.getAsString("USR_SEQ"));
		p.put("STR_RNK_SEQ", "2");
		p.put("AMT", "30");
		assertEquals(1, call("cas", "doStrPnt", p).getAsInt("ResultCode"));	// as RankGivePop gives to a star

		StarPoint sp=openMenu(StarPoint.class);
		// 100 seeded − 30 donated = 70.
		assertTrue(texts(sp), texts(sp).contains("70 개"));
		View buy=sp.getFragmentView(0);
		assertTrue(texts(buy), texts(buy).contains("스타포인트 100") && !texts(buy).contains("하트"));
		row(buy, "스타포인트 100").findViewById(R.id.layRow).performClick();
		InAppPay pay=next(sp, InAppPay.class);
		assertEquals("결제를 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
		resultTo(sp, pay);
		// The cancelled purchase leaves the balance at 70.
		assertTrue(texts(sp).contains("70 개"));

		click(sp, R.id.tabGet);
		sp.getFragmentView(1).findViewById(R.id.butStart).performClick();
		assertEquals("지금은 참여할 수 있는 무료충전이 없습니다.", ShadowToast.getTextOfLatestToast());

		click(sp, R.id.tabLog);
		String t=texts(sp.getFragmentView(2));
		// The log lists both the donation (30) and the operator grant (100).
		assertTrue(t, t.contains("바다 후원") && t.contains("30") && t.contains("운영자 지급") && t.contains("100"));
		assertEquals(70, srv.store.user(me.getAsString("USR_SEQ")).getAsInt("STR_PNT"));
	}
}
