/*
 * Exercises the NMC screen (Nmc) and what it starts: member lists by activity, purpose and
 * distance; dialog asks from a list cell, from a profile and from the arrival pop-up
 * (NmcAskNotiPop); handling of asks and dialogs in the dialog tab; and the settings tab. Each test
 * prepares other members through call() with as() parameters before this device joins, then drives
 * the UI and checks the test server's store, pushes and toasts. Nmc.lastpossend is static, so
 * tests that send a position zero it before the screen opens.
 */
package com.sky.and.mania.acts.nmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.cas.InAppPay;
import com.sky.and.mania.acts.common.Home;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.Talk;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The NMC screen (main menu "매칭"): browse members, ask them for a dialog, handle asks and dialogs, answer an ask's pop-up, my settings. */
public class NmcTest extends NmcBase {
	/** Job 1: the members of the other sex by activity, a purpose filter, then by distance once my position is sent. */
	@Test
	public void browseMembers() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		call("nmc", "setNmcMypos", as(minji, "POS_LAT", "37.501", "POS_LOG", "127.001"));
		SkyDataMap sua=nmcMember("수아", "F");
		call("nmc", "setNmcMyAlmSet", as(sua, "PUR_CD", "03"));
		call("nmc", "setNmcMypos", as(sua, "POS_LAT", "37.6", "POS_LOG", "127.1"));
		joinThisDevice("지훈", "M");
		// The field is static and lives across tests, so it is reset before the screen opens.
		Nmc.lastpossend=0;
		Nmc nmc=openMenu(Nmc.class);
		// The screen's text begins with the header and then the tabs in order, so page 0 is the
		// women's tab.
		assertTrue(texts(nmc).startsWith("매칭\n여자\n남자\n대화\n설정\n"));
		View page=nmc.getFragmentView(0);
		String t=texts(page);
		// By activity, sua's row comes before minji's; each row shows name, purpose text and the
		// bracketed number.
		assertTrue(t, t.indexOf("수아\n고민 상담\n(25)")>0 && t.indexOf("수아")<t.indexOf("민지\n친구 만들기\n(25)"));

		page.findViewById(R.id.butPurSt).performClick();
		// Filtering by the purpose chosen as 고민 keeps sua, whose purpose 03 shows as 고민 상담, and
		// drops minji.
		choose("고민");
		t=texts(page);
		assertTrue(t, t.startsWith("고민 상담\n") && t.contains("수아") && !t.contains("민지"));
		page.findViewById(R.id.butPurSt).performClick();
		// Choosing 전체 목적 lifts the filter before the distance part.
		choose("전체 목적");

		// by distance: the header's position button (shown on the members' tabs) sends my position first
		page(nmc, "남자");
		// page() clicks the tab and returns that tab's fragment view for reading.
		page=page(nmc, "여자");
		assertEquals(View.VISIBLE, nmc.findViewById(R.id.hdrPos).getVisibility());
		assertEquals("활동순", ((TextView)nmc.findViewById(R.id.hdrExp)).getText().toString());
		click(nmc, R.id.hdrPos);
		// The position button first shows the GPS notice, and the send waits for a fix.
		assertEquals(app.getString(R.string.senten_alram_gps), ShadowToast.getTextOfLatestToast());
		at(37.5, 127.0);
		assertEquals("현재 위치를 보내시겠습니까?", confirm());
		// My record is looked up through the USR_SEQ the app holds in doc.
		SkyDataMap me=srv.store.user(doc.git().getMyInfo().getAsString("USR_SEQ"));
		assertEquals("37.5", me.getAsString("POS_LAT"));
		// Once my position is sent, the header sort label changes from activity to distance.
		assertEquals("거리순", ((TextView)nmc.findViewById(R.id.hdrExp)).getText().toString());
		t=texts(page);
		// Worked numbers from 37.5,127.0: minji is 0.001 degree off each way, under 1 km; sua is
		// 0.1 degree off each way, about 11.1 km north and 8.8 km east, so sqrt(11.1²+8.8²) is
		// about 14.2 km.
		assertTrue(t, t.indexOf("민지\n친구 만들기\n(25)\n1km 이내")>0 && t.indexOf("민지")<t.indexOf("수아\n고민 상담\n(25)\n14.2km"));
	}

	/** Job 2: a dialog ask from the member list (the join bonus pays it), shown in my dialogs; the server pushes it to her. */
	@Test
	public void askForDialog() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		Nmc nmc=openMenu(Nmc.class);
		// Her waiting pushes are drained first, so the count taken at the end holds only the ask's
		// push.
		srv.takePushes("Neo_other_민지");
		// person() climbs from her name to the layOne cell; its butAsk opens the ask dialog.
		person(nmc.getFragmentView(0), "민지").findViewWithTag("butAsk").performClick();
		EditText et=ShadowDialog.getLatestDialog().findViewById(R.id.etAskSt);
		// The ask box starts with the default ask text from my settings.
		assertEquals("안녕하세요. 대화해요~", et.getText().toString());
		et.setText("반가워요");
		clickInDialog(R.id.butOk);

		// The ask is stored as an nmctalks row keyed by me as ASK_SEQ, with her as target and FLG
		// ASK.
		SkyDataMap n=srv.store.find("nmctalks", "ASK_SEQ", me.getAsString("USR_SEQ"));
		assertEquals(minji.getAsString("USR_SEQ"), n.getAsString("TAR_SEQ"));
		assertEquals("반가워요", n.getAsString("ASK_ST"));
		assertEquals("ASK", n.getAsString("FLG"));
		assertEquals(1, srv.takePushes("Neo_other_민지").size());
		// Worked number: the join's 100 points minus the ask's 50 leaves 50.
		assertEquals("50", srv.store.user(me.getAsString("USR_SEQ")).getAsString("PNT"));	// the ask's 50 points
		View dlgs=nmc.getFragmentView(indexOf(nmc, "대화"));
		String t=listTexts((android.widget.ListView)dlgs.findViewById(R.id.lstMain));
		// The dialog tab now lists my own ask with her purpose, age, sex and area, the ask text,
		// and a cancel button.
		assertTrue(t, t.startsWith("'민지'님에게 대화를 신청했습니다.\n친구 만들기\n(25/여자/서울)\n반가워요\n신청 취소"));
		assertNull(find(nmc.getFragmentView(0), "민지"));	// she leaves the list
	}

	/** Job 2 from her profile (OneMemberView opened from the list, MODE=NMC): the profile's ask button. */
	@Test
	public void askFromProfile() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		Nmc nmc=openMenu(Nmc.class);
		person(nmc.getFragmentView(0), "민지").performClick();
		OneMemberView one=next(nmc, OneMemberView.class);
		// Opened from the NMC list, the profile's first button reads as a dialog ask.
		assertEquals("대화 신청", ((TextView)one.findViewById(R.id.textBut001)).getText().toString());
		click(one, R.id.but001);
		// The ask is sent with the default text left unchanged, and the profile then finishes.
		clickInDialog(R.id.butOk);
		SkyDataMap n=srv.store.find("nmctalks", "ASK_SEQ", me.getAsString("USR_SEQ"));
		assertEquals(minji.getAsString("USR_SEQ"), n.getAsString("TAR_SEQ"));
		assertEquals("안녕하세요. 대화해요~", n.getAsString("ASK_ST"));
		assertTrue(one.isFinishing());
	}

	/** The ask's rules: an empty text, a member who stopped taking asks (-2), too few points for the paid ask. */
	@Test
	public void askRefused() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		nmcMember("수아", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		Nmc nmc=openMenu(Nmc.class);
		View page=nmc.getFragmentView(0);
		person(page, "민지").findViewWithTag("butAsk").performClick();
		((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.etAskSt)).setText("");
		clickInDialog(R.id.butOk);
		// An empty ask text is refused with a toast while the ask dialog stays open, so it is
		// cancelled next.
		assertEquals("신청 메시지를 입력하세요.", ShadowToast.getTextOfLatestToast());
		clickInDialog(R.id.butCancel);

		// Minji stops taking asks on the server only; the list on this device still shows her
		// until the ask is tried.
		call("nmc", "setNmcMyAlmSet", as(minji, "ON_YN", "N"));
		person(page, "민지").findViewWithTag("butAsk").performClick();
		clickInDialog(R.id.butOk);
		assertEquals("지금은 대화 신청을 받지 않는 회원입니다.", ShadowToast.getTextOfLatestToast());
		// The refused ask removes her from the list and charges nothing, so PNT is still 100.
		assertNull(find(page, "민지"));
		assertEquals("100", srv.store.user(me.getAsString("USR_SEQ")).getAsString("PNT"));

		// 60 of my 100 points used elsewhere (cas/__consumePayPnt as a paid feature does): 40 < 50, the pay screen opens
		SkyDataMap p=doc.git().getBaseParam();
		// Builds the same request a paid feature sends: the base parameters with PNT 60, encrypted
		// with a fresh key into DATA, sent with that key as TOKEN.
		p.put("PNT", 60);
		String tk=Util.makeEncKey();
		SkyDataMap enc=new SkyDataMap("TOKEN", tk);
		enc.put("DATA", Util.encAria(p, tk));
		assertEquals(1, call("cas", "__consumePayPnt", enc).getAsInt("ResultCode"));
		resume(nmc);
		person(page, "수아").findViewWithTag("butAsk").performClick();
		Intent pay=shadowOf(nmc).getNextStartedActivity();
		assertEquals(InAppPay.class.getName(), pay.getComponent().getClassName());
		// Worked number: 100 minus 60 leaves 40, below the ask's 50, so the ask opens InAppPay as
		// a pop-up (AS_POP Y) and no nmctalks row is written.
		assertEquals("Y", pay.getStringExtra("AS_POP"));
		assertEquals(0, srv.store.table("nmctalks").size());
	}

	/** Job 3: asks made to me open the dialog tab; approve one (its dialog opens), refuse one, block one, cancel mine, leave a dialog. */
	@Test
	public void handleAsksAndDialogs() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		SkyDataMap sua=nmcMember("수아", "F");
		SkyDataMap hana=nmcMember("하나", "F");
		SkyDataMap jisu=nmcMember("지수", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		call("nmc", "getMyNmc", as(me, "ON_TOUCH", "Y"));
		String n1=ask(minji, me, "민지예요");
		String n2=ask(sua, me, "수아예요");
		String n3=ask(hana, me, "하나예요");
		String n4=ask(me, jisu, "지수님 안녕");
		Nmc nmc=openMenu(Nmc.class);
		View dlgs=nmc.getFragmentView(indexOf(nmc, "대화"));
		// With asks waiting, the screen opens on the dialog tab instead of the first tab.
		assertTrue(((com.sky.and.mania.widget.CustomViewPager)nmc.findViewById(R.id.pager)).getCurrentItem()==indexOf(nmc, "대화"));
		android.widget.ListView lv=dlgs.findViewById(R.id.lstMain);
		String t=listTexts(lv);
		assertTrue(t, t.contains("민지예요") && t.contains("수아예요") && t.contains("하나예요") && t.contains("지수님 안녕"));

		row(lv, "수아예요").findViewById(R.id.butRefuse).performClick();
		assertEquals("'수아'님의 대화 신청을 거절하시겠습니까?", confirm());
		assertEquals("처리되었습니다.", ShadowToast.getTextOfLatestToast());
		// Refusing marks her ask DEN, and the row leaves the list.
		assertEquals("DEN", nmctalk(n2).getAsString("FLG"));

		row(lv, "하나예요").findViewById(R.id.butBlock).performClick();
		assertEquals("'하나'님을 차단하시겠습니까?", confirm());
		// Blocking records my relation to her as B.
		assertEquals("B", srv.store.myRel(me.getAsString("USR_SEQ"), hana.getAsString("USR_SEQ")));

		row(lv, "지수님 안녕").findViewById(R.id.butCancel).performClick();
		assertEquals("'지수'님에게 한 대화 신청을 취소하시겠습니까?", confirm());
		// Cancelling my own ask marks it CAN.
		assertEquals("CAN", nmctalk(n4).getAsString("FLG"));
		t=listTexts(lv);
		// Only minji's ask is left after the refusal, the block and the cancel.
		assertTrue(t, t.contains("민지예요") && !t.contains("수아예요") && !t.contains("하나예요") && !t.contains("지수님 안녕"));

		srv.takePushes("Neo_other_민지");
		row(lv, "민지예요").findViewById(R.id.butAppr).performClick();
		// settle lets the approval's work finish before the status, the push and the next screen
		// are checked.
		settle();
		assertEquals("ING", nmctalk(n1).getAsString("FLG"));
		// Approval sets FLG ING and sends one push to her.
		assertEquals(1, srv.takePushes("Neo_other_민지").size());
		NmcDlg dlg=next(nmc, NmcDlg.class);
		assertEquals("민지", ((TextView)dlg.findViewById(R.id.hdrTitle)).getText().toString());
		// The opened dialog shows the input area, since it is going on.
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.layInput).getVisibility());

		resume(nmc);
		// Back on the list, her row now reads as a dialog with her and carries an exit button.
		row(lv, "'민지'님과").findViewById(R.id.butExt).performClick();
		assertEquals("'민지'님과의 대화를 종료하시겠습니까?", confirm());
		assertEquals("EXT", nmctalk(n1).getAsString("FLG"));
		// After leaving, the list holds only the no-data text.
		assertEquals(app.getString(R.string.senten_nodata), listTexts(lv).trim());
	}

	/** Job 4: an ask arriving while I am on another screen opens its pop-up: approve (the NMC screen opens), refuse, turn asks off. */
	@Test
	public void answerAskFromPopup() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		SkyDataMap sua=nmcMember("수아", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		call("nmc", "getMyNmc", as(me, "ON_TOUCH", "Y"));
		// Another screen is in front when the ask arrives, so its push opens the pop-up instead of
		// a list update.
		openMenu(Home.class);
		String n1=ask(minji, me, "민지예요");
		// deliverPushes returns how many were delivered; one push means one pop-up.
		assertEquals(1, deliverPushes());
		Intent it=shadowOf(app).getNextStartedActivity();
		assertNotNull("the ask's pop-up did not open", it);
		// Robolectric only records the started intent, so the pop-up activity is started from it
		// by hand.
		NmcAskNotiPop pop=start(NmcAskNotiPop.class, it);
		String t=texts(pop);
		assertTrue(t, t.contains("민지") && t.contains("민지예요") && t.contains("친구"));
		click(pop, R.id.butOk);
		// Approving from the pop-up sets the ask to ING, closes the pop-up and starts Nmc.
		assertEquals("ING", nmctalk(n1).getAsString("FLG"));
		assertTrue(pop.isFinishing());
		Intent open=shadowOf(pop).getNextStartedActivity();
		assertEquals(Nmc.class.getName(), open.getComponent().getClassName());

		String n2=ask(sua, me, "수아예요");
		deliverPushes();
		pop=start(NmcAskNotiPop.class, shadowOf(app).getNextStartedActivity());
		click(pop, R.id.butOnOff);
		// The pop-up's on/off button turns my ON_YN off on the server before the ask itself is
		// answered.
		assertEquals("N", srv.store.user(me.getAsString("USR_SEQ")).getAsString("ON_YN"));
		click(pop, R.id.butDeny);
		assertEquals("대화 신청을 거절하였습니다.", ShadowToast.getTextOfLatestToast());
		// Denying marks the ask DEN and closes the pop-up.
		assertEquals("DEN", nmctalk(n2).getAsString("FLG"));
		assertTrue(pop.isFinishing());
	}

	/** Job 8: my NMC settings tab: on/off, purpose, area, auto-off, status and ask texts, alarms, sending my position. */
	@Test
	public void mySettings() throws Exception {
		SkyDataMap me=joinThisDevice("지훈", "M");
		Nmc.lastpossend=0;
		Nmc nmc=openMenu(Nmc.class);
		View set=page(nmc, "설정");
		// The settings tab starts with the default ask text shown in the ask box.
		assertEquals("안녕하세요. 대화해요~", ((EditText)set.findViewById(R.id.etAskTmpSt)).getText().toString());
		SkyDataMap u=srv.store.user(me.getAsString("USR_SEQ"));

		set.findViewById(R.id.butOnOff).performClick();
		settle();
		// settle lets the toggle's server call finish before ON_YN is read from the store.
		assertEquals("N", u.getAsString("ON_YN"));
		set.findViewById(R.id.butPur).performClick();
		choose("취미");
		// Each choice is stored as a code and shown as text: 취미 becomes 04 and shows as 취미 공유, 제주
		// becomes 08, and 30분 후 해제 becomes 30.
		assertEquals("04", u.getAsString("PUR_CD"));
		assertEquals("취미 공유", ((TextView)set.findViewById(R.id.tvPurSt)).getText().toString());
		set.findViewById(R.id.butLoc).performClick();
		choose("제주");
		assertEquals("08", u.getAsString("LOC_CD"));
		set.findViewById(R.id.butSelOnMin).performClick();
		choose("30분 후 해제");
		assertEquals("30", u.getAsString("ON_MIN"));
		assertEquals("30분 후 해제", ((TextView)set.findViewById(R.id.tvSelOnMin)).getText().toString());

		EditText sts=set.findViewById(R.id.etTlkSts);
		sts.requestFocus();
		sts.setText("주말에 대화해요");
		// The status text is saved when focus moves to another field, not while typing; settle
		// lets that save finish.
		set.findViewById(R.id.etAskTmpSt).requestFocus();
		settle();
		assertEquals("주말에 대화해요", u.getAsString("TLK_STS"));

		set.findViewById(R.id.butMmcVSound).performClick();
		// The sound toggle changes my info held in doc on this device, which is what is checked.
		assertEquals("N", doc.git().getMyInfo().getAsString("MMC_V_SND"));

		set.findViewById(R.id.butPosOnoff).performClick();
		assertEquals("대화 상대에게 내 위치를 알립니다. 동의하시겠습니까?", confirm());
		// Position sharing needs a consent confirm before MMC_POS turns Y.
		assertEquals("Y", doc.git().getMyInfo().getAsString("MMC_POS"));

		set.findViewById(R.id.butSendPos).performClick();
		at(37.55, 126.97);
		assertEquals("현재 위치를 보내시겠습니까?", confirm());
		assertEquals("위치 정보가 전송 되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("37.55", u.getAsString("POS_LAT"));
		// Both coordinates are stored as the strings of the simulated fix.
		assertEquals("126.97", u.getAsString("POS_LOG"));

		set.findViewById(R.id.butBlockList).performClick();	// Talk opens on its blocked-members tab
		// The blocked-members tab's toggle reads on when Talk opens.
		assertTrue(((ToggleButton)next(nmc, Talk.class).findViewById(R.id.tabBlock)).getOnOff());
	}
}
