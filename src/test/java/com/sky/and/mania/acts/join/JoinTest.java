/*
 * Covers sign-up and log-in, starting from Starter's JoinSelect screen. Sign-up by form goes
 * through the terms pages, the nickname duplicate check, the sex and age dialogs and the e-mail
 * and password checks, and ends at Home with the stored user tied to this device's id. Log-in by
 * e-mail moves an existing account to this device after a confirmation dialog, and wrong input is
 * refused by toasts. Kakao sign-up fills in the nickname and checks a recommender, and later signs
 * the same account back in. Google sign-in stops without a screen change when no token can be had.
 * type, pickAge and read stand in for typing, the age list and fetching a page.
 */
package com.sky.and.mania.acts.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.Starter;
import com.sky.and.mania.acts.common.Home;
import com.sky.and.mania.doc;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JoinTest extends AppTest {
	@Test
	public void joinWithNicknameSexAndAge() throws Exception {
		// start launches Starter, which is expected to move on to JoinSelect.
		JoinSelect js=next(start(Starter.class), JoinSelect.class);
		click(js, R.id.butNewMember);
		Agree ag=next(js, Agree.class);
		String terms=shadowOf((WebView)ag.findViewById(R.id.wvCont1)).getLastLoadedUrl();
		assertEquals(srv.url()+"/etcs/mob_agree.sky?MNA_CD=064", terms);
		// Fetching the terms URL proves the server serves the page that the WebView was pointed
		// at.
		assertTrue(read(terms).contains("제1조 (목적)"));
		assertTrue(read(shadowOf((WebView)ag.findViewById(R.id.wvCont2)).getLastLoadedUrl()).contains("모으는 정보"));
		click(ag, R.id.butOk);

		JoinForm jf=next(ag, JoinForm.class);
		type(jf, R.id.etNick, "별빛");
		// The duplicate check must pass before start will submit; here it reports the nickname as
		// usable.
		click(jf, R.id.butDupId);
		assertEquals(app.getString(R.string.senten_can_usenick), ShadowToast.getTextOfLatestToast());
		click(jf, R.id.butSex);
		clickInDialog(R.id.butFemale);
		click(jf, R.id.butAge);
		// pickAge taps the row whose CD is 31 in the age dialog.
		pickAge(31);
		type(jf, R.id.etEml, "star@mania.test");
		type(jf, R.id.etPwd, "pass1234");
		type(jf, R.id.etPwdC, "pass1234");
		click(jf, R.id.butStart);
		next(jf, Home.class);

		SkyDataMap u=srv.store.find("users", "NICK", "별빛");
		assertEquals("star@mania.test", u.getAsString("EML"));
		assertEquals("F", u.getAsString("SEX"));
		assertEquals("31", u.getAsString("AGE"));
		// The stored DEV_ID must be this device's id, and the app's own member info must carry the
		// new USR_SEQ.
		assertEquals(doc.git().getDevId(), u.getAsString("DEV_ID"));
		assertEquals(u.getAsString("USR_SEQ"), doc.git().getMyInfo().getAsString("USR_SEQ"));
	}

	@Test
	public void joinFormChecksItsFields() throws Exception {
		otherMember("sea", "M");
		JoinSelect js=next(start(Starter.class), JoinSelect.class);
		click(js, R.id.butNewMember);
		Agree ag=next(js, Agree.class);
		click(ag, R.id.butOk);
		JoinForm jf=next(ag, JoinForm.class);

		// Start before any duplicate check is refused first, whatever the other fields hold.
		click(jf, R.id.butStart);
		assertEquals(app.getString(R.string.senten_check_dup), ShadowToast.getTextOfLatestToast());
		// A one-character nickname is too short.
		type(jf, R.id.etNick, "별");
		click(jf, R.id.butDupId);
		assertEquals(app.getString(R.string.senten_tooshort_nick), ShadowToast.getTextOfLatestToast());
		type(jf, R.id.etNick, "sea");
		click(jf, R.id.butDupId);
		assertEquals(app.getString(R.string.senten_cann_usenick), ShadowToast.getTextOfLatestToast());
		type(jf, R.id.etNick, "별빛");
		click(jf, R.id.butDupId);

		// An e-mail without @ is refused as invalid.
		type(jf, R.id.etEml, "star.mania.test");
		type(jf, R.id.etPwd, "pass1234");
		type(jf, R.id.etPwdC, "pass1234");
		click(jf, R.id.butStart);
		assertEquals(app.getString(R.string.senten_email_invalid), ShadowToast.getTextOfLatestToast());
		type(jf, R.id.etEml, "star@mania.test");
		// Passwords that differ are refused.
		type(jf, R.id.etPwdC, "pass12");
		click(jf, R.id.butStart);
		assertEquals(app.getString(R.string.senten_pwd_notmatch), ShadowToast.getTextOfLatestToast());
		// Empty passwords give the generic check-fields message.
		type(jf, R.id.etPwd, "");
		type(jf, R.id.etPwdC, "");
		click(jf, R.id.butStart);
		assertEquals(app.getString(R.string.senten_check_field), ShadowToast.getTextOfLatestToast());

		type(jf, R.id.etEml, "sea@mania.test");	// the e-mail of a member: log in instead?
		type(jf, R.id.etPwd, "pass1234");
		type(jf, R.id.etPwdC, "pass1234");
		click(jf, R.id.butStart);
		// No user is created for an e-mail that is already taken; a dialog offers another way
		// instead, and confirming it returns to JoinSelect.
		assertNull(srv.store.find("users", "NICK", "별빛"));
		assertEquals(app.getString(R.string.senten_joined_user_mania), ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
		clickInDialog(R.id.butPositive);
		next(jf, JoinSelect.class);
	}

	@Test
	public void logInMovesTheAccountToThisDevice() throws Exception {
		SkyDataMap other=otherMember("바다", "M");
		JoinSelect js=next(start(Starter.class), JoinSelect.class);
		click(js, R.id.butLogin);
		LogIn li=next(js, LogIn.class);
		type(li, R.id.etEml, "바다@mania.test");
		type(li, R.id.etPwd, "pass1234");
		click(li, R.id.butLogin);
		// The account belongs to another device, so log-in first asks to move it; confirming moves
		// it.
		assertEquals(app.getString(R.string.senten_alram_dev_match), ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
		clickInDialog(R.id.butPositive);
		next(li, Home.class);
		// The server record's DEV_ID must now be this device's id.
		assertEquals(doc.git().getDevId(), srv.store.user(other.getAsString("USR_SEQ")).getAsString("DEV_ID"));
		assertEquals("바다", doc.git().getMyInfo().getAsString("NICK"));
	}

	@Test
	public void logInRefusesWrongInput() throws Exception {
		otherMember("바다", "M");
		JoinSelect js=next(start(Starter.class), JoinSelect.class);
		click(js, R.id.butLogin);
		LogIn li=next(js, LogIn.class);
		type(li, R.id.etEml, "바다@mania.test");
		click(li, R.id.butLogin);
		// An e-mail without a password is refused with the password hint.
		assertEquals(app.getString(R.string.inputhint_pwd), ShadowToast.getTextOfLatestToast());
		type(li, R.id.etPwd, "pass9999");
		click(li, R.id.butLogin);
		assertEquals(app.getString(R.string.senten_pwd_wrong), ShadowToast.getTextOfLatestToast());
		// An unknown e-mail gets its own message, different from a wrong password.
		type(li, R.id.etEml, "구름@mania.test");
		click(li, R.id.butLogin);
		assertEquals(app.getString(R.string.senten_email_wrong), ShadowToast.getTextOfLatestToast());
		// A USR_SEQ below 1 means no member info was stored, and the log-in screen stays open.
		assertTrue(!li.isFinishing() && doc.git().getMyInfo().getAsInt("USR_SEQ")<1);
	}

	@Test
	public void joinAndLogInWithKakao() throws Exception {
		SkyDataMap sug=otherMember("바다", "M");
		JoinSelect js=next(start(Starter.class), JoinSelect.class);
		// This second JoinSelect is taken through its whole lifecycle to destroyed.
		JoinSelect closed=Robolectric.buildActivity(JoinSelect.class).setup().pause().stop().destroy().get();	// e.g. left for Agree
		click(js, R.id.butKakao);
		Agree ag=next(js, Agree.class);
		assertNull(shadowOf(closed).getNextStartedActivity());	// only the screen shown answers Kakao
		click(ag, R.id.butOk);
		JoinForm jf=next(ag, JoinForm.class);
		assertTrue(texts(jf), texts(jf).contains(app.getString(R.string.senten_kakao_join)));
		// The nickname is filled in from the Kakao profile.
		assertEquals("카카오친구", ((EditText)jf.findViewById(R.id.etNick)).getText().toString());
		type(jf, R.id.etSugNick, "구름");
		click(jf, R.id.butSugNick);
		// An unknown recommender is refused and a known one confirmed; the recommender's USR_SEQ
		// is stored with the new user.
		assertEquals("없는 추친인 입니다.", ShadowToast.getTextOfLatestToast());
		type(jf, R.id.etSugNick, "바다");
		click(jf, R.id.butSugNick);
		assertEquals("추천인이 확인 되었습니다.", ShadowToast.getTextOfLatestToast());
		// The duplicate check is still required before start.
		click(jf, R.id.butDupId);
		click(jf, R.id.butStart);
		next(jf, Home.class);
		SkyDataMap u=srv.store.find("users", "NICK", "카카오친구");
		assertEquals("KAO", u.getAsString("USR_FLG"));
		// The account is flagged KAO and keeps the Kakao e-mail in KAO_EML.
		assertEquals("kakao.user@example.com", u.getAsString("KAO_EML"));
		assertEquals(sug.getAsString("USR_SEQ"), u.getAsString("SUG_USR_SEQ"));

		SkyDataMap free=doc.git().getBaseParam();	// the account leaves this device; it signs in again with Kakao
		free.put("DEV_ID", doc.git().getDevId());
		// A ResultCode of 1 means freeDev unbound the account from this device.
		assertEquals(1, call("maniam", "freeDev", free).getAsInt("ResultCode"));
		js=next(start(Starter.class), JoinSelect.class);
		click(js, R.id.butKakao);
		// A returning Kakao account goes straight to Home with no form.
		next(js, Home.class);
		assertEquals(doc.git().getDevId(), u.getAsString("DEV_ID"));
	}

	@Test
	public void googleSignInStopsWithoutPlayServices() throws Exception {
		JoinSelect js=next(start(Starter.class), JoinSelect.class);
		click(js, R.id.butGoogle);
		Intent pick=shadowOf(js).getNextStartedActivity();
		// The Google button starts the Play services account chooser action.
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", pick.getAction());
		Intent account=new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "sky@gmail.com");
		shadowOf(js).receiveResult(pick, Activity.RESULT_OK, account);	// Play services' account picker answers
		settle();
		// GoogleAuthUtil.getToken finds no Play services here (error 9, GoogleAuthException): the task only logs it
		assertTrue(!ShadowDialog.getLatestDialog().isShowing() && !js.isFinishing());
		// No screen is started after the failed token request.
		assertNull(shadowOf(js).getNextStartedActivity());
		assertEquals(1, srv.store.table("users").size());
	}

	/**
	 * setText fires any TextWatchers, but no key events are sent.
	 */
	private static void type(android.app.Activity act, int id, String text) {
		((EditText)act.findViewById(id)).setText(text);
	}

	/** Picks an age in AgeSelectDialog as the user taps its row. */
	private void pickAge(int age) {
		// The age dialog is the dialog shown last.
		Dialog dlg=ShadowDialog.getLatestDialog();
		ListView lv=dlg.findViewById(R.id.lstMain);
		for(int i=0; i<lv.getAdapter().getCount(); i++) {
			// Rows are SkyDataMaps; the one whose CD equals the age as a string, such as "31", is
			// chosen.
			if(!((SkyDataMap)lv.getAdapter().getItem(i)).isEqual("CD", String.valueOf(age))) continue;
			View row=lv.getAdapter().getView(i, null, lv);
			row.findViewById(R.id.layRow).performClick();
			// settle lets the dialog's choice reach the form before the helper returns.
			settle();
			return;
		}
		// An age that the dialog does not offer fails the test.
		throw new AssertionError("no age "+age);
	}

	private static String read(String url) throws Exception {
		InputStream is=new URL(url).openStream();
		// The finally block closes the stream even if reading throws; bytes are decoded as UTF-8.
		try { return new String(is.readAllBytes(), StandardCharsets.UTF_8); } finally { is.close(); }
	}
}
