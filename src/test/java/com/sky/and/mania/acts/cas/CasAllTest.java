/*
 * Tests the CasAll wallet screen and the screens it opens (InAppPay, CasLogList, Point) against
 * the in-process server, whose store each test seeds and reads directly. Each test joins this
 * device as a member, shapes the wallet either by writing user-row columns (hearts) or by calling
 * the server as another member would (give), then opens the screen and checks the rendered text
 * and the store rows left behind. BUY_PST holds spendable hearts and SAV_PST holds received
 * hearts, the only kind that can be cashed out; the screen reads them only when it loads or
 * resumes.
 */
package com.sky.and.mania.acts.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;
import com.sky.and.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CasAllTest extends AppTest {
	/** Hearts the operator gave a member (a wallet value of the user row becomes its first log). */
	private void hearts(SkyDataMap who, int buy, int sav) {
		// Writes the store row without a server call, so an already open screen shows the new
		// values only after resume.
		SkyDataMap u=srv.store.user(who.getAsString("USR_SEQ"));
		u.put("BUY_PST", String.valueOf(buy));
		u.put("SAV_PST", String.valueOf(sav));
	}

	/** from gives to amt hearts, as that member's PstGive sends them (cas/givePst, TOKEN/DATA). */
	private void give(SkyDataMap from, SkyDataMap to, int amt) {
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", from.getAsString("USR_SEQ"));
		p.put("AMT", String.valueOf(amt));
		p.put("TAR_SEQ", to.getAsString("USR_SEQ"));
		// A fresh key per call: the parameters are encrypted with it and sent as DATA, and the key
		// travels beside them as TOKEN.
		String tk=Util.makeEncKey();
		SkyDataMap tx=new SkyDataMap("TOKEN", tk);
		tx.put("DATA", Util.encAria(p, tk));
		// ResultCode 1 is success; checking it here makes a refused gift fail at the call, not at
		// a later text check.
		assertEquals(1, call("cas", "givePst", tx).getAsInt("ResultCode"));
	}

	@Test
	public void walletAndGrade() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		CasAll cas=openMenu(CasAll.class);
		String t=texts(cas);
		// The expected strings are the visible labels in screen order, joined by newlines, so
		// neighbouring labels must match exactly.
		assertTrue(t, t.contains("지훈 회원님은\n무료회원\n프리미엄 가입\n"));
		assertTrue(t, t.contains("하트\n0\n") && t.contains("포인트\n100\n"));	// the join bonus
		assertTrue(t, t.contains("하트내역\n포인트내역\n") && !t.contains("하트인출"));

		SkyDataMap minji=otherMember("민지", "F");
		hearts(minji, 200, 0);
		give(minji, me, 150);
		// The gift changed the store while the screen was open, and resume makes it reload the
		// wallet.
		resume(cas);
		t=texts(cas);
		// Once received hearts exist the count shows as spendable / received: 0 bought, 150
		// received.
		assertTrue(t, t.contains("하트\n0 / 150\n"));
		assertTrue(t, t.contains("하트내역\n포인트내역\n하트인출\n인출내역\n인출정보\n"));	// received hearts to cash out
		// Receiving hearts does not make the member premium.
		assertFalse(doc.git().isPayed());
	}

	/** Premium and hearts: the billing stand-in answers unpaid, the app says so and nothing is bought. */
	@Test
	public void buyingIsRefused() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		CasAll cas=openMenu(CasAll.class);
		click(cas, R.id.butPay);
		InAppPay pay=next(cas, InAppPay.class);
		ListView lst=pay.findViewById(R.id.lstMain);
		assertTrue(listTexts(lst), listTexts(lst).startsWith("프리미엄 회원 30일\n"));
		row(pay, "프리미엄 회원 30일").findViewById(R.id.layRow).performClick();
		settle();
		// The toast and RESULT_CANCELED are the app's answer to an unpaid purchase.
		assertEquals("결제를 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());

		click(cas, R.id.butPst);
		pay=next(cas, InAppPay.class);
		String t=texts(pay);
		assertTrue(t, t.startsWith("하트 구매\n"));
		// The heart list opened from butPst holds only heart products, not the premium item.
		assertTrue(t, t.contains("하트 10개") && t.contains("하트 50개") && t.contains("하트 100개") && !t.contains("프리미엄"));
		row(pay, "하트 50개").findViewById(R.id.layRow).performClick();
		settle();
		assertEquals("결제를 할 수 없습니다.", ShadowToast.getTextOfLatestToast());

		// Neither refusal reached the store: PAY_YN stays N, BUY_PST stays 0, and no iablogs row
		// exists.
		SkyDataMap u=srv.store.user(me.getAsString("USR_SEQ"));
		assertEquals("N", u.getAsString("PAY_YN"));
		assertEquals(0, u.getAsInt("BUY_PST"));
		assertTrue(srv.store.table("iablogs").isEmpty());
	}

	/** A purchase the billing answers as paid (this test's own call) is registered: premium and hearts, and their history rows. */
	@Test
	public void paidPurchaseIsRegistered() throws Exception {
		// The flag is static, so the finally block resets it; otherwise later tests in the same
		// run would see paid purchases.
		InAppPay.setPaidForTest(true);
		try {
			SkyDataMap me=joinThisDevice("지훈", "M");
			CasAll cas=openMenu(CasAll.class);
			click(cas, R.id.butPay);
			InAppPay pay=next(cas, InAppPay.class);
			row(pay, "프리미엄 회원 30일").findViewById(R.id.layRow).performClick();
			settle();
			assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
			click(cas, R.id.butPst);
			row(next(cas, InAppPay.class), "하트 50개").findViewById(R.id.layRow).performClick();
			settle();
			resume(cas);
			String t=texts(cas);
			assertTrue(t, t.contains("지훈 회원님은\n프리미엄 회원\n(") && t.contains(" 까지)\n") && t.contains("하트\n55\n"));
			click(cas, R.id.butPayLog);
			t=texts(next(cas, CasLogList.class));
			assertTrue(t, t.contains("하트 50개\n") && t.contains("프리미엄 회원 30일\n") && t.contains("5,500 원\n"));
			// PAY_TIL holds epoch milliseconds; a value one second in the past makes the
			// membership expired at the next load.
			srv.store.user(me.getAsString("USR_SEQ")).put("PAY_TIL", String.valueOf(System.currentTimeMillis()-1000));	// the 30 days have passed
			resume(cas);
			assertTrue(texts(cas).contains("무료회원\n"));
		} finally {
			InAppPay.setPaidForTest(false);
		}
	}

	@Test
	public void histories() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		hearts(me, 30, 0);
		CasAll cas=openMenu(CasAll.class);
		// Fragment 0 is the heart history, where the seeded wallet value shows as an operator
		// grant.
		assertTrue(texts(cas.getFragmentView(0)), texts(cas.getFragmentView(0)).contains("운영자 지급\n"));
		clickText(cas, "포인트내역");
		String t=texts(cas.getFragmentView(1));
		assertTrue(t, t.contains("회원 가입 적립"));

		click(cas, R.id.butPayLog);
		CasLogList iab=next(cas, CasLogList.class);
		// An empty log shows only its title and the no-entries line.
		assertEquals("인앱구매 내역\n등록된 내용이 없습니다.\n", texts(iab));

		click(cas, R.id.butPstLog);
		CasLogList pst=next(cas, CasLogList.class);
		t=texts(pst);
		assertTrue(t, t.startsWith("하트 내역\n운영자 지급\n") && t.contains("+30 개"));

		click(cas, R.id.butPntLog);
		Point pnt=next(cas, Point.class);
		t=texts(pnt);
		// Opened from butPntLog, Point shows its history title; from butPnt, its charge title (see
		// earnFreePoints).
		assertTrue(t, t.startsWith("무료포인트 내역\n내 무료포인트\n100 P\n") && t.contains("회원 가입 적립"));
	}

	/** Free points: the offer wall (the ad stand-in) has no offer. */
	@Test
	public void earnFreePoints() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		CasAll cas=openMenu(CasAll.class);
		click(cas, R.id.butPnt);
		Point pnt=next(cas, Point.class);
		assertTrue(texts(pnt), texts(pnt).startsWith("무료포인트 충전\n내 무료포인트\n100 P\n"));
		// The tab buttons are hidden when Point is opened for charging.
		assertEquals(View.GONE, pnt.findViewById(R.id.layTabButton).getVisibility());
		click(pnt, R.id.butStart);
		assertEquals("지금은 참여할 수 있는 무료충전이 없습니다.", ShadowToast.getTextOfLatestToast());
		// PNT is still the 100-point join bonus, so the refused offer wall credited nothing.
		assertEquals(100, srv.store.user(me.getAsString("USR_SEQ")).getAsInt("PNT"));
	}

	@Test
	public void cashOutHearts() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		hearts(me, 0, 150);
		CasAll cas=openMenu(CasAll.class);
		click(cas, R.id.butPstCash);
		// Fragment 2 is the cash-out form; butPstCash switches to it.
		View form=cas.getFragmentView(2);
		assertTrue(texts(form), texts(form).contains("인출 가능 하트 : 150 개\n최소 인출 하트 : 100 개 / 1 하트 = 50 원\n"));
		((EditText)form.findViewById(R.id.etPstAmt)).setText("120");
		((EditText)form.findViewById(R.id.etBankNm)).setText("매니아은행");
		((EditText)form.findViewById(R.id.etAccNo)).setText("123-456");
		((EditText)form.findViewById(R.id.etAccNm)).setText("김지훈");
		form.findViewById(R.id.butOk).performClick();
		// confirm returns the dialog's message; the toast that follows shows the request went
		// through.
		assertEquals("하트 120개를 인출 신청 하시겠습니까?", confirm());
		assertEquals("하트 인출 신청이 접수되었습니다.", ShadowToast.getTextOfLatestToast());
		// 150 − 120 = 30 remain; both the form and the wallet header refresh without resume.
		assertTrue(texts(form), texts(form).contains("인출 가능 하트 : 30 개"));
		assertTrue(texts(cas), texts(cas).contains("하트\n0 / 30\n"));
		SkyDataMap out=srv.store.find("pstouts", "USR_SEQ", me.getAsString("USR_SEQ"));
		// CASH is 120 hearts × 50 won = 6000.
		assertEquals("6000", out.getAsString("CASH"));
		assertEquals("123-456", out.getAsString("ACC_NO"));

		clickText(cas, "인출내역");
		String t=texts(cas.getFragmentView(3));
		assertTrue(t, t.contains("6,000") && t.contains("120") && t.contains("신청 접수"));
		clickText(cas, "인출정보");
		t=texts(cas.getFragmentView(4));
		assertTrue(t, t.contains("하트는 100개부터 인출할 수 있습니다."));
	}

	/** The form's checks, then the server's refusals (below the minimum, beyond my received hearts). */
	@Test
	public void cashOutRules() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		hearts(me, 0, 150);
		CasAll cas=openMenu(CasAll.class);
		clickText(cas, "하트인출");
		View form=cas.getFragmentView(2);
		EditText amt=form.findViewById(R.id.etPstAmt);
		// With the amount empty, the number check comes before the bank fields are checked.
		form.findViewById(R.id.butOk).performClick();
		assertEquals("숫자를 입력하세요.", ShadowToast.getTextOfLatestToast());
		amt.setText("120");
		form.findViewById(R.id.butOk).performClick();
		assertEquals("입금 받을 은행, 계좌번호, 예금주를 입력하세요.", ShadowToast.getTextOfLatestToast());
		((EditText)form.findViewById(R.id.etBankNm)).setText("매니아은행");
		((EditText)form.findViewById(R.id.etAccNo)).setText("123-456");
		((EditText)form.findViewById(R.id.etAccNm)).setText("김지훈");
		// 50 passes the form's checks, so the refusal comes from the server's 100-heart minimum.
		amt.setText("50");
		form.findViewById(R.id.butOk).performClick();
		confirm();
		assertEquals("하트는 100개부터 인출할 수 있습니다.", ShadowToast.getTextOfLatestToast());
		// 200 exceeds the 150 received hearts.
		amt.setText("200");
		form.findViewById(R.id.butOk).performClick();
		confirm();
		assertEquals("인출할 하트가 부족합니다.", ShadowToast.getTextOfLatestToast());
		// Neither refusal created a pstouts row or touched SAV_PST.
		assertTrue(srv.store.table("pstouts").isEmpty());
		assertEquals(150, srv.store.user(me.getAsString("USR_SEQ")).getAsInt("SAV_PST"));
	}
}
