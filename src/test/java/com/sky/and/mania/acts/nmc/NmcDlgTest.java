/*
 * Exercises the NMC dialog screen (NmcDlg) against the test server (srv), checking both what the
 * screen shows and the rows its store holds. Each test sets up other members with nmcMember and
 * this device's member with joinThisDevice, then starts a dialog with dialog(), where the first
 * member asks and the second approves. It then opens NmcDlg through openDialog. The other members
 * act through call() with as() parameters, as their own devices would. Their lines reach the open
 * screen only after deliverPushes, so every check of lines(dlg) follows a delivery.
 */
package com.sky.and.mania.acts.nmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.ActMapView;
import com.sky.and.mania.acts.cas.InAppPay;
import com.sky.and.mania.acts.cas.PstGive;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** An NMC dialog (NmcDlg, opened from my dialogs): lines, friends, reports, hearts. */
public class NmcDlgTest extends NmcBase {
	/**
	 * Takes the final element of the stored nmcdlgs rows for this NMC_SEQ, which the tests read as
	 * the line just sent; callers use it only after at least one line was stored, since an empty
	 * list has no last element.
	 */
	private SkyDataMap last(String nmcSeq) {
		SkyDataList all=srv.store.all("nmcdlgs", "NMC_SEQ", nmcSeq);
		return all.get(all.size()-1);
	}

	/** Job 5: her line arrives; my text and an emoticon (each paid with 50 of my 100 join points); then the pay screen. */
	@Test
	public void talkTextAndEmoticon() throws Exception {
		// Both the asker and the taker exist before the screen opens; the taker joins last, so
		// this device is signed in as him.
		SkyDataMap minji=nmcMember("민지", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		String n=dialog(minji, me);
		NmcDlg dlg=openDialog("민지");
		assertEquals("민지", ((TextView)dlg.findViewById(R.id.hdrTitle)).getText().toString());
		// Her line goes straight to the server as her device would send it, so the open screen
		// learns of it only through the push delivered next.
		call("nmc", "sendNmcDlg", as(minji, "NMC_SEQ", n, "CNT", "안녕하세요"));
		deliverPushes();
		// A line shows as sender name, newline, text; the full list text is the failure message so
		// a mismatch shows what was there.
		assertTrue(lines(dlg), lines(dlg).contains("민지\n안녕하세요"));

		((EditText)dlg.findViewById(R.id.etCnt)).setText("반가워요");
		// My own send writes to the store at once, before any push is delivered, so the stored row
		// can be checked right away.
		click(dlg, R.id.butSend);
		assertEquals("반가워요", last(n).getAsString("CNT"));
		assertEquals(me.getAsString("USR_SEQ"), last(n).getAsString("USR_SEQ"));
		deliverPushes();
		assertTrue(lines(dlg), lines(dlg).contains("반가워요"));
		// The input box is emptied once the line is sent.
		assertEquals("", ((EditText)dlg.findViewById(R.id.etCnt)).getText().toString());

		// Opens the emoticon list, builds its first row's view and clicks the cell tagged lay2;
		// the preview area layIvEtc shows the pick before it is sent.
		click(dlg, R.id.butEmo);
		ListView emos=dlg.findViewById(R.id.lstEmo);
		emos.getAdapter().getView(0, null, emos).findViewWithTag("lay2").performClick();
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.layIvEtc).getVisibility());
		click(dlg, R.id.butSend);
		// The emoticon line is stored with the code of the cell picked above rather than with
		// text.
		assertEquals("E02", last(n).getAsString("EMO_CD"));
		// Worked number: 100 join points, minus 50 for the text line, minus 50 for the emoticon,
		// leaves PNT at 0.
		assertEquals("0", srv.store.user(me.getAsString("USR_SEQ")).getAsString("PNT"));

		((EditText)dlg.findViewById(R.id.etCnt)).setText("또 만나요");
		click(dlg, R.id.butSend);
		// With 0 points the third line is refused: a toast, the InAppPay screen is started, and
		// the last stored line is still the emoticon one, so nothing new was written.
		assertEquals("프리미엄 회원만 이용할 수 있습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(InAppPay.class.getName(), shadowOf(dlg).getNextStartedActivity().getComponent().getClassName());
		assertEquals("E02", last(n).getAsString("EMO_CD"));
	}

	/** Job 5: a photo from the gallery, my position (its line opens the map), and switching to my other dialog. */
	@Test
	public void talkPhotoAndPosition() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		SkyDataMap sua=nmcMember("수아", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		String n=dialog(minji, me);
		// A second dialog going on gives the butTo switch a target later in this test.
		dialog(sua, me);
		NmcDlg dlg=openDialog("민지");

		click(dlg, R.id.butPlus);
		chooseInMenu("갤러리");
		Intent pick=shadowOf(dlg).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Feeds the gallery pick back as if the user chose a 64x48 picture file, answering the
		// ACTION_PICK intent the + menu started.
		shadowOf(dlg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("sea.png", 64, 48))));
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.layIvEtc).getVisibility());
		click(dlg, R.id.butSend);
		// The sent photo is kept as a tlk image under the FIL_SEQ of the stored line.
		assertNotNull(srv.store.image("tlk", last(n).getAsString("FIL_SEQ")));

		click(dlg, R.id.butPlus);
		chooseInMenu("내 위치 보내기");
		// The simulated GPS fix answers the position request the menu choice made; only then does
		// the confirm pop-up appear.
		at(37.5, 127.0);
		assertEquals("현재 위치를 보내시겠습니까?", confirm());
		assertEquals("37.5", last(n).getAsString("POS_LAT"));
		deliverPushes();
		ListView lv=dlg.findViewById(R.id.lstMain);
		// The position line is the adapter's last row, since it was the latest line delivered; its
		// map button starts ActMapView.
		View pos=lv.getAdapter().getView(lv.getAdapter().getCount()-1, null, lv);
		pos.findViewById(R.id.butMap).performClick();
		assertEquals(ActMapView.class.getName(), shadowOf(dlg).getNextStartedActivity().getComponent().getClassName());

		// With a second dialog going on, the switch button is shown.
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.butTo).getVisibility());
		click(dlg, R.id.butTo);
		chooseInMenu("수아 (진행 중)");
		assertEquals("수아", ((TextView)dlg.findViewById(R.id.hdrTitle)).getText().toString());
		// Switching replaces the title and reloads the list for sua's dialog, which has no lines.
		assertEquals("", lines(dlg));	// her dialog has no lines yet
		int toasts=ShadowToast.shownToastCount();
		call("nmc", "sendNmcDlg", as(me, "NMC_SEQ", n, "CNT", "다음에 봐요"));	// my own line in the other dialog
		deliverPushes();
		assertEquals(toasts, ShadowToast.shownToastCount());	// is no news to me
	}

	/** Job 6: her friend ask arrives while we talk and I refuse it; another's I accept (we follow each other). */
	@Test
	public void answerFriendAsks() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		SkyDataMap sua=nmcMember("수아", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		String n1=dialog(minji, me);
		String n2=dialog(sua, me);
		assertEquals(1, call("nmc", "askNmcFriend", as(sua, "NMC_SEQ", n2, "CNT", "친구 해요")).getAsInt("ResultCode"));
		NmcDlg dlg=openDialog("민지");
		// The friend bar is hidden until a friend ask arrives in the dialog being viewed.
		assertEquals(View.GONE, dlg.findViewById(R.id.layFrd).getVisibility());
		call("nmc", "askNmcFriend", as(minji, "NMC_SEQ", n1, "CNT", "친구 할래요?"));
		deliverPushes();
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.layFrd).getVisibility());
		assertEquals("'민지'님이 친구 신청을 했습니다.", ((TextView)dlg.findViewById(R.id.tvFrdCnt)).getText().toString());
		click(dlg, R.id.butFrdDeny);
		assertEquals("친구 신청을 거절하시겠습니까?", confirm());
		// Refusing stores FRD_YN N and clears the asker in FRD_ASK_SEQ to an empty string.
		assertEquals("N", nmctalk(n1).getAsString("FRD_YN"));
		assertEquals("", nmctalk(n1).getAsString("FRD_ASK_SEQ"));
		assertEquals(View.GONE, dlg.findViewById(R.id.layFrd).getVisibility());

		click(dlg, R.id.butTo);
		chooseInMenu("수아 (진행 중)");
		// On switching, sua's waiting ask shows the accept button without a push.
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.butFrdOk).getVisibility());
		click(dlg, R.id.butFrdOk);
		assertEquals("친구 신청을 수락하시겠습니까?", confirm());
		assertEquals("Y", nmctalk(n2).getAsString("FRD_YN"));
		// Accepting makes each member follow the other, so both directions are checked.
		assertTrue(srv.store.follows(me.getAsString("USR_SEQ"), sua.getAsString("USR_SEQ")) && srv.store.follows(sua.getAsString("USR_SEQ"), me.getAsString("USR_SEQ")));
		assertEquals("친구 신청을 수락하였습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, dlg.findViewById(R.id.layFrd).getVisibility());
	}

	/** Job 6: I ask her to be friends (the + menu), report her once (a second report is refused), leave the dialog. */
	@Test
	public void askFriendReportLeave() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		String n=dialog(minji, me);
		NmcDlg dlg=openDialog("민지");
		click(dlg, R.id.butPlus);
		chooseInMenu("친구 신청");
		// Asking from the + menu records me as the asker in FRD_ASK_SEQ.
		assertEquals(me.getAsString("USR_SEQ"), nmctalk(n).getAsString("FRD_ASK_SEQ"));
		assertEquals("'민지'님에게 친구 신청 중입니다.", ((TextView)dlg.findViewById(R.id.tvFrdCnt)).getText().toString());
		assertEquals(View.GONE, dlg.findViewById(R.id.butFrdOk).getVisibility());

		click(dlg, R.id.hdrTitle);
		chooseInMenu("신고");
		assertEquals("대화 상대를 신고하시겠습니까?", confirm());
		assertEquals(app.getString(R.string.senten_cop_after), ShadowToast.getTextOfLatestToast());
		// The report lands in the cops table with MAN_SEQ set to the dialog's NMC_SEQ and TAR_SEQ
		// set to minji.
		assertEquals(minji.getAsString("USR_SEQ"), srv.store.find("cops", "MAN_SEQ", n).getAsString("TAR_SEQ"));
		click(dlg, R.id.hdrTitle);
		chooseInMenu("신고");
		// The second report passes the same confirm step; the refusal comes back as a toast
		// afterwards.
		confirm();
		assertEquals("이미 신고했습니다.", ShadowToast.getTextOfLatestToast());

		click(dlg, R.id.butExit);
		assertEquals("대화를 종료하시겠습니까?", confirm());
		// Leaving marks the dialog EXT and closes the screen.
		assertEquals("EXT", nmctalk(n).getAsString("FLG"));
		assertTrue(dlg.isFinishing());
	}

	/** Job 7: hearts to her from the dialog (PstGive): an empty or too big amount is refused; the gift shows as a line. */
	@Test
	public void giveHearts() throws Exception {
		SkyDataMap minji=nmcMember("민지", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		// Hearts are put on my stored record directly, before the dialog and PstGive read them.
		srv.store.user(me.getAsString("USR_SEQ")).put("BUY_PST", "100");	// hearts the admin gave me
		String n=dialog(minji, me);
		NmcDlg dlg=openDialog("민지");
		click(dlg, R.id.butPst);
		PstGive pg=next(dlg, PstGive.class);
		assertEquals("민지님에게 하트 선물", ((TextView)pg.findViewById(R.id.hdrTitle)).getText().toString());
		// PstGive shows my 100 hearts and starts the amount at 50.
		assertEquals("100 개", ((TextView)pg.findViewById(R.id.txtPstInfo)).getText().toString());
		EditText amt=pg.findViewById(R.id.etPstAmt);
		assertEquals("50", amt.getText().toString());

		amt.setText("");
		click(pg, R.id.butGive);
		// An empty amount is refused before any confirm pop-up.
		assertEquals("숫자를 입력하세요.", ShadowToast.getTextOfLatestToast());
		amt.setText("500");
		click(pg, R.id.butGive);
		assertEquals("민지님에게 하트 500개 선물 하시겠습니까?", confirm());
		assertEquals("선물할 하트가 부족합니다.", ShadowToast.getTextOfLatestToast());

		amt.setText("30");
		click(pg, R.id.butGive);
		confirm();
		assertTrue(pg.isFinishing());
		// Worked number: 100 hearts minus the 30 given leaves BUY_PST 70 for me, and minji's
		// SAV_PST reads 30.
		assertEquals("70", srv.store.user(me.getAsString("USR_SEQ")).getAsString("BUY_PST"));
		assertEquals("30", srv.store.user(minji.getAsString("USR_SEQ")).getAsString("SAV_PST"));
		// PstGive covered the dialog, so the dialog is resumed before delivery to show the gift
		// line.
		resume(dlg);
		deliverPushes();
		assertTrue(lines(dlg), lines(dlg).contains("지훈님이 하트를 선물하셨습니다.\n30 개"));
	}
}
