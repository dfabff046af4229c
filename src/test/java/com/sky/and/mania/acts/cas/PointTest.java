/*
 * Tests the Point screen's tabs: buying hearts through InAppPay, setting and removing a
 * recommender, and the top-earner list with a profile opened from it. Other members' actions are
 * server calls or direct store writes made before this device joins, and the checks read the
 * screen text and the store. The last test follows OneMemberView's album as it charges points
 * until none remain and then sends the member to InAppPay.
 */
package com.sky.and.mania.acts.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.SearchMember;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PointTest extends AppTest {
	/** The BUY tab (hearts): a product goes to the billing stand-in, which answers unpaid; the wait popup goes away. */
	@Test
	public void buyHeartsIsRefused() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		Point pt=openMenu(Point.class);
		View buy=pt.getFragmentView(0);
		String t=texts(buy);
		// Point's buy tab lists heart products; star points are sold only on StarPoint.
		assertTrue(t, t.contains("하트 10개") && t.contains("하트 100개") && !t.contains("스타포인트"));
		row(buy, "하트 10개").findViewById(R.id.layRow).performClick();
		settle();
		InAppPay pay=next(pt, InAppPay.class);
		assertEquals("결제를 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		// InAppPay finishes itself after the refusal; resultTo hands its result back to Point,
		// which must then dismiss its wait dialog.
		assertTrue(pay.isFinishing());
		resultTo(pt, pay);
		// Passes whether no dialog was ever shown or the last one is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog()!=null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, srv.store.user(me.getAsString("USR_SEQ")).getAsInt("BUY_PST"));
	}

	/** My recommender: chosen in the member search, refused when she named me, removed; who named me and what I got. */
	@Test
	public void recommender() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		SkyDataMap sora=otherMember("소라", "F");
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", sora.getAsString("USR_SEQ"));
		p.put("SUG_SEQ", me.getAsString("USR_SEQ"));
		// setSugUser called as the third member names this device's member as her recommender.
		assertEquals(1, call("cas", "setSugUser", p).getAsInt("ResultCode"));	// 소라 named me

		Point pt=openMenu(Point.class);
		click(pt, R.id.tabSug);
		View sug=pt.getFragmentView(2);
		String t=texts(sug);
		assertTrue(t, t.contains("추천인을 등록하세요.") && t.contains("소라"));
		assertTrue(t, t.contains("100"));	// her naming gave me 100 points
		// 100 join bonus + 100 for being named = 200 P.
		assertTrue(texts(pt), texts(pt).contains("200 P"));

		sug.findViewById(R.id.butSug).performClick();
		SearchMember sm=next(pt, SearchMember.class);
		((EditText)sm.findViewById(R.id.etToken)).setText("소라");
		click(sm, R.id.butSearch);
		row(sm, "소라").findViewById(R.id.butSelect).performClick();
		resultTo(pt, sm);
		// Picking a member who named me is refused, so naming each other is blocked.
		assertEquals("나를 추천인으로 등록한 회원은 추천인으로 등록할 수 없습니다.", ShadowToast.getTextOfLatestToast());

		sug.findViewById(R.id.butSug).performClick();
		sm=next(pt, SearchMember.class);
		((EditText)sm.findViewById(R.id.etToken)).setText("민지");
		click(sm, R.id.butSearch);
		row(sm, "민지").findViewById(R.id.butSelect).performClick();
		resultTo(pt, sm);
		assertTrue(texts(sug), texts(sug).contains("민지"));
		assertEquals(View.VISIBLE, sug.findViewById(R.id.butSugDel).getVisibility());
		// The choice is stored as SUG_USR_SEQ on my user row.
		assertEquals(minji.getAsString("USR_SEQ"), srv.store.user(me.getAsString("USR_SEQ")).getAsString("SUG_USR_SEQ"));

		sug.findViewById(R.id.butSugDel).performClick();
		assertEquals("추천인을 삭제하시겠습니까?", confirm());
		assertTrue(texts(sug).contains("추천인을 등록하세요."));
		// Deleting removes the key from the row, so get returns null.
		assertNull(srv.store.user(me.getAsString("USR_SEQ")).get("SUG_USR_SEQ"));
	}

	/**
	 * The top earners, a profile opened from them, and its album, a premium feature (appinfo PAY_TARGET usrimg) paid with
	 * points (Setting menu PAY_PNT_AMT=50) while I have them; then the pay screen.
	 */
	@Test
	public void topEarnersAndAlbumPaidWithPoints() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		// Points are seeded before this device joins, so she ranks above me.
		srv.store.user(minji.getAsString("USR_SEQ")).put("PNT", "500");
		SkyDataMap img=new SkyDataMap("FIL_SEQ", "901");
		img.put("USR_SEQ", minji.getAsString("USR_SEQ"));
		img.put("MNA_CD", "064");
		srv.store.table("usrimgs").add(img);
		SkyDataMap me=joinThisDevice("지훈", "M");

		Point pt=openMenu(Point.class);
		click(pt, R.id.tabTop);
		View top=pt.getFragmentView(3);
		String t=texts(top);
		assertTrue(t, t.startsWith("1\n민지\n(여자)\n600\n") && t.contains("지훈\n(남자)\n100"));
		row(top, "민지").findViewById(R.id.layRow).performClick();
		OneMemberView omv=next(pt, OneMemberView.class);

		click(omv, R.id.but005);
		assertEquals("프레미엄 기능에 사용된 포인트 : 50\n남은 포인트 : 50", ShadowToast.getTextOfLatestToast());
		click(omv, R.id.but005);
		assertEquals("프레미엄 기능에 사용된 포인트 : 50\n남은 포인트 : 0", ShadowToast.getTextOfLatestToast());
		assertEquals(0, srv.store.user(me.getAsString("USR_SEQ")).getAsInt("PNT"));
		assertEquals(2, srv.store.all("pntlogs", "BY_WHT", "PPP").size());

		click(omv, R.id.but005);
		// With 0 points and no premium, the album is refused and InAppPay is started.
		assertEquals("프리미엄 회원만 이용할 수 있습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(InAppPay.class.getName(), shadowOf(omv).getNextStartedActivity().getComponent().getClassName());
	}
}
