/*
 * Collects sign-up details (nickname, email, password, age, sex and an optional referrer nickname)
 * and registers a new account through web service calls. The intent's DATA extra is parsed into
 * the shared data map, and its USR_FLG decides which fields are shown. The nickname and the
 * referrer are verified by separate server calls. doWebResultCallback records each outcome as the
 * CHK_ID or CHK_SUG flag in data, and afterTextChanged clears a flag when its field is edited away
 * from the verified value. doRegist refuses to send regNewWithDevid until those flags allow it; on
 * success it stores the returned profile and goes home.
 */
package com.sky.and.mania.acts.join;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.talk.AgeSelectDialog;
import com.sky.and.mania.acts.talk.SexSelectDialog;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

public class JoinForm extends CommonActivity implements DialogInterface.OnDismissListener, TextWatcher, ConfirmCallback {

	private TextView hdrTitle = null;
	private EditText etNick, etEml, etSugNick;
	private Button butDupId;
	private TextView tvEmlKind;
	private View butSugNick;
	private EditText etPwd, etPwdC;
	private View layPwd;
	private TextView tvAge = null, tvSex = null;

	/**
	 * Request code handed to ConfirmDialog.pushConfirm for the already-joined prompt;
	 * confirmDialogResult matches it to navigate back to JoinSelect.
	 */
	private static final int CONFIRM_TO_LOGIN = 243342;

	/**
	 * Passed to both the sex and age dialogs; onDismiss applies a sex choice only when the
	 * dialog's returned WHAT equals this code.
	 */
	private static final int AS_USR_AGE = 7458;

	/**
	 * Sign-up kind: NOR is a plain email join, while FAC, GOL and KAO are the social joins handled
	 * in setUpData. It is replaced from the payload in onCreate and onNewIntent.
	 */
	private String usr_flg = "NOR";
	/**
	 * Shared form state. It holds the intent payload plus the verification flags CHK_ID and
	 * CHK_SUG, the verified NICK and SUG_NICK, SUG_USR_SEQ, AGE and SEX, and doRegist copies all
	 * of it into the registration request.
	 */
	private SkyDataMap data = new SkyDataMap();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String zData = getIntent().getStringExtra("DATA");
		// usr_flg must be read from the payload before setUpData runs, because setUpData branches
		// on it.
		data.parseFromTransSt(zData);
		usr_flg = data.getAsString("USR_FLG");
		Util.log(tag, data.toString());

		// setLayout has to come first, since setUpData writes into the views it looks up.
		setLayout();
		setUpData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return the new payload; only the field setup
		// is rerun, not the layout.
		setIntent(intent);
		String zData = getIntent().getStringExtra("DATA");
		data.parseFromTransSt(zData);
		usr_flg = data.getAsString("USR_FLG");
		setUpData();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void setLayout() {
		setContentView(R.layout.act_join_form);
		hdrTitle = findViewById(R.id.hdrTitle);
		etNick = findViewById(R.id.etNick);
		butDupId = findViewById(R.id.butDupId);
		etEml = findViewById(R.id.etEml);
		tvEmlKind = findViewById(R.id.tvEmlKind);
		layPwd = findViewById(R.id.layPwd);
		etPwd = findViewById(R.id.etPwd);
		etPwdC = findViewById(R.id.etPwdC);
		tvAge = findViewById(R.id.tvAge);
		tvSex = findViewById(R.id.tvSex);
		etSugNick = findViewById(R.id.etSugNick);
		butSugNick = findViewById(R.id.butSugNick);

		// The activity is the single click listener and text watcher; afterTextChanged tells the
		// two watched fields apart by comparing their Editable objects.
		butSugNick.setOnClickListener(this);
		etSugNick.addTextChangedListener(this);

		etNick.setFilters(Util.getIdFilters(this));
		etNick.addTextChangedListener(this);
		butDupId.setOnClickListener(this);
		findViewById(R.id.butAge).setOnClickListener(this);
		findViewById(R.id.butSex).setOnClickListener(this);

		findViewById(R.id.hdrLeft).setOnClickListener(this);
		findViewById(R.id.butBack).setOnClickListener(this);
		findViewById(R.id.butStart).setOnClickListener(this);

		for (SkyDataMap map : doc.git().getMainMenus()) {
			boolean isTalk = map.getAsString("MNU_CLS").contains("Talk");
			boolean isNmc = map.getAsString("MNU_CLS").contains("Nmc");
		}
	}

	private void setUpData() {
		hdrTitle.setText(Util.getString(R.string.senten_mania_join));

		// A NOR join whose payload already carries EML shows the address read-only and hides the
		// password block. doRegist then skips its password and email checks, because those checks
		// depend on view visibility.
		if (usr_flg.equals("NOR")) {
			if (data.checkSt("EML")) {
				etEml.setVisibility(View.GONE);
				tvEmlKind.setVisibility(View.VISIBLE);
				tvEmlKind.setText(data.getAsString("EML"));
				etEml.setText(data.getAsString("EML"));
				layPwd.setVisibility(View.GONE);

			} else {
				etEml.setVisibility(View.VISIBLE);
				tvEmlKind.setVisibility(View.GONE);
			}
		} else {
			etEml.setVisibility(View.GONE);
			tvEmlKind.setVisibility(View.VISIBLE);
			// Every social join hides the password block, and only KAO pre-fills the nickname from
			// the payload.
			if (usr_flg.equals("FAC")) {
				tvEmlKind.setText(Util.getString(R.string.senten_facebook_join));
				layPwd.setVisibility(View.GONE);
			} else if (usr_flg.equals("GOL")) {
				tvEmlKind.setText(Util.getString(R.string.senten_google_join));
				layPwd.setVisibility(View.GONE);
			} else if (usr_flg.equals("KAO")) {
				tvEmlKind.setText(Util.getString(R.string.senten_kakao_join));
				layPwd.setVisibility(View.GONE);

				etNick.setText(data.getAsString("NICK"));
			}
			etEml.setText(data.getAsString("EML"));
		}

		// Defaults of M and 24 make sure doRegist's AGE and SEX presence check passes and give the
		// age dialog a starting value.
		if (!data.checkSt("SEX"))
			data.put("SEX", "M");

		if (!data.checkSt("AGE"))
			data.put("AGE", "24");

		tvAge.setText(data.getAsString("AGE"));
		if (data.isEqual("SEX", "M")) {
			tvSex.setText(Util.getString(R.string.word_male));
		} else {
			tvSex.setText(Util.getString(R.string.word_female));
		}

		// The referrer section is shown only for social joins.
		if (usr_flg.equals("NOR")) {
			findViewById(R.id.laySug).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.butStart) {
			doRegist();

		} else if (id == R.id.hdrLeft || id == R.id.butBack) {
			goBack();

		} else if (id == R.id.butSex) {
			// The choice is applied in onDismiss, which this activity receives as the dismiss
			// listener.
			SexSelectDialog dlg = new SexSelectDialog(this, AS_USR_AGE);
			dlg.setOnDismissListener(this);
		} else if (id == R.id.butAge) {
			AgeSelectDialog dlg = new AgeSelectDialog(this, AS_USR_AGE, data.getAsInt("AGE"));
			dlg.setOnDismissListener(this);
		} else if (id == R.id.butDupId) {
			checkNick();
		} else if (id == R.id.butSugNick) {
			checkSugNick();
		}
	}

	private void goBack() {
		Intent intent = new Intent(this, JoinSelect.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing JoinSelect instance instead of stacking
		// a new one, and finish removes this form.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends the typed referrer with the current email and join kind; the reply arrives in
	 * doWebResultCallback under the key checkSugNick.
	 */
	private void checkSugNick() {
		String mssV = "";
		mssV = etSugNick.getText().toString();

		SkyDataMap skm = new SkyDataMap();
		skm.put("SUG_NICK", mssV);
		skm.put("MNA_CD", getResources().getString(R.string.ManiaCode));
		skm.put("EML", etEml.getText().toString());
		skm.put("USR_FLG", usr_flg);
		SkyWebServiceCaller.webServiceAction(this, "maniam", "checkSugNick", skm, true);
	}

	private void checkNick() {
		String mssV = "";
		mssV = etNick.getText().toString();

		try {
			// A nickname longer than appflag_nick_max, or shorter than appflag_nick_min below,
			// gets a toast and no server call.
			if (mssV.length() > getResources().getInteger(R.integer.appflag_nick_max)) {
				Util.toastShort(Util.getString(R.string.senten_toolong_nick));
				return;
			}
		} catch (Exception e) {
		}

		if (mssV.length() < getResources().getInteger(R.integer.appflag_nick_min)) {
			Util.toastShort(Util.getString(R.string.senten_tooshort_nick));
			return;
		}

		String chars = mssV;
		Character ce = null;
		// Any character for which Character.isDefined is false rejects the whole nickname before
		// the server is asked.
		for (int k = 0; k < chars.length(); k++) {
			ce = chars.charAt(k);
			if (!Character.isDefined(ce.charValue())) {
				Util.toastShort(Util.getString(R.string.senten_wrong_character));
				return;
			}
		}

		SkyDataMap skm = new SkyDataMap();
		skm.put("NICK", mssV);
		skm.put("MNA_CD", getResources().getString(R.string.ManiaCode));
		SkyWebServiceCaller.webServiceAction(this, "maniam", "checkDupNick", skm, true);
	}

	private void doRegist() {
		// CHK_ID becomes Y only from a successful checkDupNick reply and drops back to N when the
		// nickname is edited.
		if (!data.isEqual("CHK_ID", "Y")) { // 닉네임 상태.
			Util.toastShort(R.string.senten_check_dup);
			return;
		}

		SkyDataMap skm = new SkyDataMap();
		// Everything in data is copied first, so the explicit puts that follow override the
		// payload's values.
		skm.putAll(data);
		skm.put("MNA_CD", getResources().getString(R.string.ManiaCode));
		skm.put("NICK", etNick.getText().toString().trim());
		skm.put("SEX", data.getAsString("SEX"));
		skm.put("AGE", data.getAsString("AGE"));
		skm.put("EML", etEml.getText());
		skm.put("PWD", etPwd.getText());
		skm.put("PWD_CHK", etPwdC.getText());
		skm.put("PKG", doc.git().getPkgName());
		skm.put("SUG_NICK", etSugNick.getText().toString().trim());

		// A referrer that has been typed must be verified; an empty field passes because checkSt
		// on SUG_NICK fails.
		if (skm.checkSt("SUG_NICK") && !data.isEqual("CHK_SUG", "Y")) { // 추천인 검색시.
			Util.toastShort("추천인을 확인해 주세요.");
			return;
		}

		skm.put("SUG_USR_SEQ", data.getAsString("SUG_USR_SEQ"));
		skm.put("USR_FLG", usr_flg);

		// The nickname is trimmed, so a nickname made only of spaces fails this check.
		if (skm.checkSt("NICK") && skm.checkSt("AGE") && skm.checkSt("SEX")) {
			if (skm.getAsString("NICK").length() > getResources().getInteger(R.integer.appflag_nick_max)) {
				Util.toastShort(R.string.senten_toolong_nick);
				return;
			}
			// Password presence and confirmation match are checked only when the password block is
			// visible.
			if (layPwd.getVisibility() == View.VISIBLE) {
				if (!skm.checkSt("PWD")) {
					Util.toastShort(R.string.senten_check_field);
					return;
				}

				if (!skm.isEqual("PWD", skm.getAsString("PWD_CHK"))) {
					Util.toastShort(R.string.senten_pwd_notmatch);
					return;
				}
			}

			// Email format is validated only when the address is editable; a read-only address
			// from the payload is sent as is.
			if (etEml.getVisibility() == View.VISIBLE) {
				if (!Util.isEmail(skm.getAsString("EML"))) {
					Util.toastShort(R.string.senten_email_invalid);
					return;
				}
			}

			// The device id is added only after every local check has passed.
			skm.put("DEV_ID", doc.git().getDevId());
			SkyWebServiceCaller.webServiceAction(this, "maniam", "regNewWithDevid", skm, true);
		} else {
			Util.toastShort(R.string.senten_check_field);
		}

	}

	@Override
	public void doWebResultCallback(String taskName, String callBackKey, int result, SkyDataMap response,
			SkyDataMap request) {

		// Replies are routed by callBackKey. Result 1 is success and -1 is a rejection; any other
		// value shows the server's ErrSt, if present, or a generic network error.
		if (callBackKey.equals("checkDupNick")) {
			if (result == 1) {
				butDupId.setVisibility(View.INVISIBLE);
				Util.toastShort(R.string.senten_can_usenick);

				// The accepted nickname is saved so afterTextChanged can detect later edits away
				// from it.
				data.put("CHK_ID", "Y");
				data.put("NICK", request.getAsString("NICK"));
			} else if (result == -1) {
				butDupId.setVisibility(View.VISIBLE);
				if (response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.senten_cann_usenick);
				}

				data.put("CHK_ID", "N");
				data.remove("NICK");
			} else {
				if (response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if (callBackKey.equals("checkSugNick")) {
			if (result == 1) {
				butSugNick.setVisibility(View.INVISIBLE);
				Util.toastShort("추천인이 확인 되었습니다.");

				data.put("CHK_SUG", "Y");
				data.put("SUG_NICK", request.getAsString("SUG_NICK"));
				// SUG_USR_SEQ comes from the response and is what doRegist sends for the referrer.
				data.put("SUG_USR_SEQ", response.getAsString("SUG_USR_SEQ"));
			} else if (result == -1) {
				butSugNick.setVisibility(View.VISIBLE);
				if (response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				} else {
					Util.toastShort("없는 추친인 입니다.");
				}

				data.put("CHK_SUG", "N");
				data.remove("SUG_NICK");
			} else if (result == -2) {
				// Result -2 disables the referrer entirely. Clearing the text also runs
				// afterTextChanged, which resets the referrer keys again, and the section is
				// hidden so it cannot be retried.
				Util.toastLong("가입하시는 계정은 추천인 이벤트를 이용할수 없습니다.");
				butSugNick.setVisibility(View.VISIBLE);
				data.put("CHK_SUG", "N");
				data.remove("SUG_NICK");
				etSugNick.setText("");
				findViewById(R.id.laySug).setVisibility(View.GONE);
			} else {
				if (response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if (callBackKey.equals("regNewWithDevid")) {
			if (result == 1) {
				Util.log("regNewWithDevid result 1");
				// This local data holds the returned myinfo map and shadows the form's field of
				// the same name.
				SkyDataMap data = response.getAsSkyMap("myinfo");
				Util.log("regNewWithDevid : " + data);
				doc.git().setMyInfo(data);
				setResult(RESULT_OK);
				doAfterRegister();

				// PRF_URL in the request can only come from the original payload, copied in by
				// putAll. It triggers a cache delete keyed by the new user's USR_SEQ.
				if (request.checkSt("PRF_URL")) {
					ChangImgLoader.getInstance().deleteCache(data.getAsString("USR_SEQ"), R.string.PrfImgUrl, this);
				}
			} else if (result == -1) {
				// Result -1 means the account already exists; confirming leads to JoinSelect
				// through confirmDialogResult.
				ConfirmDialog.pushConfirm(this, CONFIRM_TO_LOGIN,
						Util.getString(R.string.senten_joined_user_mania), Util.getString(R.string.word_login),
						Util.getString(R.string.word_close), null);
			} else {
				if (response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}

	private void doAfterRegister() {
		Util.log("doAfterRegister");
		// The id process runs before startMania, because startMania finishes this activity.
		doc.git().doPutIdProcess();
		startMania();
	}

	public void startMania() {
		Log.d(tag, "public void startLogin()");
		super.goToHomeAndMyFinish();
	}

	@Override
	public void doResume() {

	}

	@Override
	public void doPause() {

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog instanceof AgeSelectDialog) {
			AgeSelectDialog dlg = (AgeSelectDialog) dialog;
			SkyDataMap res = dlg.getResponse();

			// A cancelled dialog leaves the stored value and its label unchanged.
			if (res.isEqual("RESULT", "CANCEL")) {
				return;
			} else {
				data.put("AGE", res.getAsInt("AGE"));
				tvAge.setText(data.getAsString("AGE"));
			}
		}

		else if (dialog instanceof SexSelectDialog) {
			SexSelectDialog dlg = (SexSelectDialog) dialog;

			SkyDataMap res = dlg.getResponse();
			if (res.isEqual("RESULT", "CANCEL")) {
				return;
			} else {
				if (res.getAsInt("WHAT") == AS_USR_AGE) {
					data.put("SEX", res.getAsString("SEX"));
					if (data.isEqual("SEX", "M")) {
						tvSex.setText(Util.getString(R.string.word_male));
					} else {
						tvSex.setText(Util.getString(R.string.word_female));
					}
				}

			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s == etSugNick.getEditableText()) {
			String mssV = s.toString();
			// Emptying the referrer drops any verification and hides the check button, so
			// registration can go ahead without a referrer.
			if ("".equals(mssV)) {
				data.remove("SUG_NICK");
				data.remove("SUG_USR_SEQ");
				data.put("CHK_SUG", "N");

				butSugNick.setVisibility(View.INVISIBLE);
			} else {
				// Editing a verified referrer to different text invalidates it, while typing the
				// same text back keeps the verified state.
				if (data.isEqual("CHK_SUG", "Y")) {
					if (!data.isEqual("SUG_NICK", mssV)) {
						data.put("CHK_SUG", "N");
						data.remove("SUG_NICK");
						data.remove("SUG_USR_SEQ");

						butSugNick.setVisibility(View.VISIBLE);
					} else {
						butSugNick.setVisibility(View.INVISIBLE);
					}
				} else {
					butSugNick.setVisibility(View.VISIBLE);
				}
			}
		} else if (s == etNick.getEditableText()) {
			String mssV = s.toString();

			// Unlike the referrer, a nickname edited back to its verified text stays unverified,
			// because NICK was already removed.
			if (data.isEqual("CHK_ID", "Y")) {
				if (!data.isEqual("NICK", mssV)) {
					data.put("CHK_ID", "N");
					data.remove("NICK");
					butDupId.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void confirmDialogResult(boolean isOK, int what, Object etc) {
		// Cancelling the already-joined prompt leaves the user on this form.
		if (isOK == false)
			return;

		SkyDataMap data = null;
		if (etc != null) {
			data = (SkyDataMap) etc;
		}

		// Same navigation as goBack: it returns to the existing JoinSelect and closes this form.
		if (what == CONFIRM_TO_LOGIN) {
			Intent intent = new Intent(this, JoinSelect.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void OnSkyEvent(SkyEvent skyEvent) {
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

}
