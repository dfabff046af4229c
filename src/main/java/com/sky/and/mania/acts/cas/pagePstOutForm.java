/*
 * Heart withdrawal request form. When first selected, the page loads cas/getPstOutInfo; the reply
 * fills info (minimum amount, cash per heart) and pnt (withdrawable hearts), and setInfoUi shows
 * them. On OK the amount and three account fields are checked, a confirm dialog is shown, and on
 * yes the fields are encrypted with a fresh key and sent to cas/reqPstOut. A successful reply
 * clears the amount and pushes the new heart totals to this page and to the host, which must be a
 * CasAll.
 */
package com.sky.and.mania.acts.cas;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

/**
 * CasAll 의 FORM 탭 "하트인출" : 받은 하트(SAV_PST)의 현금 인출 신청.
 * 안내(최소 인출 하트, 1하트당 금액)와 내 하트는 cas/getPstOutInfo, 신청은 암호화한 cas/reqPstOut.
 */
public class pagePstOutForm extends PageFragmentInterface implements View.OnClickListener, ConfirmCallback {

	private String tag = "pagePstOutForm";
	private View myView = null;
	private TextView tvSavPst = null;
	private TextView tvExp = null;
	private EditText etPstAmt = null;
	private EditText etBankNm = null;
	private EditText etAccNo = null;
	private EditText etAccNm = null;
	private View butOk = null;

	/**
	 * Empty until the server replies, so setInfoUi falls back to 0 for SAV_PST.
	 */
	private SkyDataMap info = new SkyDataMap();
	private SkyDataMap pnt = new SkyDataMap();
	private boolean isLoaded = false;

	/**
	 * Tags this page's confirm dialog so confirmDialogResult acts only on it.
	 */
	private final static int CONFIRM_WHAT_PST_OUT = 80011;

	public pagePstOutForm(CommonActivity base) {
		this.base = base;
		setUpLayout();
	}

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_pstout_form, null);
		tvSavPst = (TextView) myView.findViewById(R.id.tvSavPst);
		tvExp = (TextView) myView.findViewById(R.id.tvExp);
		etPstAmt = (EditText) myView.findViewById(R.id.etPstAmt);
		etBankNm = (EditText) myView.findViewById(R.id.etBankNm);
		etAccNo = (EditText) myView.findViewById(R.id.etAccNo);
		etAccNm = (EditText) myView.findViewById(R.id.etAccNm);
		butOk = myView.findViewById(R.id.butOk);

		butOk.setOnClickListener(this);
	}

	private void setInfoUi() {
		// A missing SAV_PST is shown as 0 hearts.
		String savpst = pnt.checkSt("SAV_PST") ? pnt.getAsString("SAV_PST") : "0";
		tvSavPst.setText("인출 가능 하트 : " + Util.currencyNumber(savpst) + " 개");
		tvExp.setText("최소 인출 하트 : " + Util.currencyNumber(info.getAsString("MIN_AMT")) + " 개 / "
				+ "1 하트 = " + Util.currencyNumber(info.getAsString("CASH_PER")) + " 원");
	}

	private void loadFromServer() {
		SkyWebServiceCaller.webServiceAction(this, "cas", "getPstOutInfo", doc.git().getBaseParam(), true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.butOk) {
			int amt = 0;
			// A blank or non-integer amount shows a toast and stops; 0 is rejected just below.
			try { amt = Integer.parseInt(etPstAmt.getText().toString().trim()); }
			catch (Exception ex) { Util.toastShort("숫자를 입력하세요."); return; }

			if (amt == 0) { Util.toastShort("숫자를 입력하세요."); return; }

			// All three account fields must be non-empty after trimming.
			if (!Util.checkSt(etBankNm.getText().toString().trim())
					|| !Util.checkSt(etAccNo.getText().toString().trim())
					|| !Util.checkSt(etAccNm.getText().toString().trim())) {
				Util.toastShort(R.string.senten_pstout_account);
				return;
			}

			// The dialog shows the parsed amount; when it is confirmed, every value is read again
			// from the fields.
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_PST_OUT, "하트 " + amt + "개를 인출 신청 하시겠습니까?",
					Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
		}
	}

	@Override
	public void confirmDialogResult(boolean yesno, int what, Object param) {
		// Cancel does nothing; the fields keep their values.
		if (!yesno)
			return;

		if (what == CONFIRM_WHAT_PST_OUT) {
			SkyDataMap sData = doc.git().getBaseParam();
			sData.put("AMT", etPstAmt.getText().toString().trim());
			sData.put("BNK_NM", etBankNm.getText().toString().trim());
			sData.put("ACC_NO", etAccNo.getText().toString().trim());
			sData.put("ACC_NM", etAccNm.getText().toString().trim());

			// A new key is made for each request and sent as TOKEN beside DATA, which is the base
			// parameters plus form fields encrypted by Util.encAria with that key.
			String tokenkey = Util.makeEncKey();
			SkyDataMap txparam = new SkyDataMap();
			txparam.put("TOKEN", tokenkey);
			txparam.put("DATA", Util.encAria(sData, tokenkey));

			SkyWebServiceCaller.webServiceAction(this, "cas", "reqPstOut", txparam, true);
		}
	}

	@Override
	public void viewSelected() {
		// Loads only on the first selection; invalidate clears the flag so the next selection
		// loads again.
		if (!isLoaded) {
			isLoaded = true;
			loadFromServer();
		}
	}

	@Override
	public void invalidate() {
		isLoaded = false;
	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void destroyFragmentView() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void webResultCallback(String service, String method, int result, SkyDataMap data, SkyDataMap param) {
		if (method.equals("getPstOutInfo")) {
			if (result == 1) {
				// A missing info or pnt keeps the previous map instead of replacing it with null.
				if (data.getAsSkyMap("info") != null)
					info = data.getAsSkyMap("info");
				if (data.getAsSkyMap("pnt") != null)
					pnt = data.getAsSkyMap("pnt");
				setInfoUi();
			} else if (data != null && data.checkSt("ErrSt")) {
				Util.toastShort(data.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		} else if (method.equals("reqPstOut")) {
			if (result == 1) {
				Util.toastShort(R.string.senten_pstout_done);
				etPstAmt.setText("");
				// New totals are shown here and passed to the host through CasAll.setPntInfo, so
				// this page works only inside CasAll.
				if (data.getAsSkyMap("pnt") != null) {
					pnt = data.getAsSkyMap("pnt");
					setInfoUi();
					((CasAll) base).setPntInfo(pnt);
				}
			} else if (data != null && data.checkSt("ErrSt")) {
				Util.toastShort(data.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}
}
