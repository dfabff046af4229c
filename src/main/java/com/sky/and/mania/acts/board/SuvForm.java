/*
 * Edits a survey passed in as VOTE_DATA and returns it with RESULT_OK. setUpData copies the fields
 * into the widgets and the options into the working list exms, which setSuvExm redraws in full as
 * OneSuvExm rows in mode 1. Tapping a row asks for confirmation, and confirmDialogResult removes
 * that option. doneAction checks the input, writes the widgets and exms back into vote, and
 * returns its transfer string.
 */
package com.sky.and.mania.acts.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

/**
 * 설문 만들기/고치기 (BoardForm 에서 VOTE_DATA 를 주고 받는다)
 * VOTE_DATA : SUV_CNT 설문내용, SUV_TAR_CD 대상(ALL/M/F), SUV_DUP_YN 중복선택, SUV_END_YN 종료, SUV_LST 항목[{SUV_EXM_SEQ, EXM_CNT}]
 */
public class SuvForm extends CommonActivity implements ConfirmCallback {

	/**
	 * Tags the delete-option confirm dialog so that confirmDialogResult handles only its own
	 * answer.
	 */
	private static final int CONFIRM_WHAT_ASK_DEL_EXM = 80101;

	private EditText etSuvCnt = null;
	private RadioGroup rgSuvTar = null;
	private CheckBox cbSuvDup = null;
	private LinearLayout lstSuvExm = null;
	private EditText etExm = null;

	private SkyDataMap vote = new SkyDataMap();
	/**
	 * Working copy of the options; vote's SUV_LST is replaced with it only in doneAction.
	 */
	private SkyDataList exms = new SkyDataList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		String tmpstring = getIntent().getStringExtra("VOTE_DATA");
		if(tmpstring != null){
			vote.parseFromTransSt(tmpstring);
		}
		setUpLayout();
		setUpData();
	}

	private void setUpLayout() {
		setContentView(R.layout.act_suv_form);

		findViewById(R.id.hdrLeft).setOnClickListener(this);
		findViewById(R.id.hdrRight).setOnClickListener(this);
		etSuvCnt = (EditText)findViewById(R.id.etSuvCnt);
		rgSuvTar = (RadioGroup)findViewById(R.id.rgSuvTar);
		cbSuvDup = (CheckBox)findViewById(R.id.cbSuvDup);
		lstSuvExm = (LinearLayout)findViewById(R.id.lstSuvExm);
		etExm = (EditText)findViewById(R.id.etExm);
		findViewById(R.id.butAddExm).setOnClickListener(this);
	}

	private void setUpData() {
		etSuvCnt.setText(vote.getAsString("SUV_CNT"));
		if(vote.isEqual("SUV_TAR_CD", "M")){
			rgSuvTar.check(R.id.rbTarM);
		}else if(vote.isEqual("SUV_TAR_CD", "F")){
			rgSuvTar.check(R.id.rbTarF);
		}else{
			// A missing or unknown SUV_TAR_CD falls back to all users.
			rgSuvTar.check(R.id.rbTarAll);
		}
		cbSuvDup.setChecked(vote.isEqual("SUV_DUP_YN", "Y"));

		exms.clear();
		SkyDataList lst = vote.getAsSkyList("SUV_LST");
		if(lst != null){
			exms.addAll(lst);
		}
		setSuvExm();
	}

	private void setSuvExm() {
		// The list is always rebuilt in full after any add or remove, so rows and exms stay in the
		// same order.
		lstSuvExm.removeAllViews();
		for(int i=0; i < exms.size(); i++){
			OneSuvExm os = new OneSuvExm(exms.get(i), this, 1);
			os.setOnSkyListener(this);
			os.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			lstSuvExm.addView(os);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.hdrLeft){
			finish();
		}else if(id == R.id.hdrRight){
			doneAction();
		}else if(id == R.id.butAddExm){
			// Text is trimmed and empty input is rejected; a new option has only EXM_CNT, without
			// the SUV_EXM_SEQ that loaded options carry.
			String cnt = etExm.getText().toString().trim();
			if(!Util.checkSt(cnt)){
				Util.toastShort(R.string.senten_cont_not_input);
				return;
			}
			SkyDataMap exm = new SkyDataMap();
			exm.put("EXM_CNT", cnt);
			exms.add(exm);
			etExm.setText("");
			setSuvExm();
		}
	}

	private void doneAction() {
		String cnt = etSuvCnt.getText().toString().trim();
		if(!Util.checkSt(cnt)){
			Util.toastShort(R.string.senten_cont_not_input);
			return;
		}
		// A survey needs at least two options before it can be saved.
		if(exms.size() < 2){
			Util.toastShort(R.string.senten_suv_exm_min);
			return;
		}

		String tar = "ALL";
		if(rgSuvTar.getCheckedRadioButtonId() == R.id.rbTarM){
			tar = "M";
		}else if(rgSuvTar.getCheckedRadioButtonId() == R.id.rbTarF){
			tar = "F";
		}

		vote.put("SUV_CNT", cnt);
		vote.put("SUV_TAR_CD", tar);
		vote.put("SUV_DUP_YN", cbSuvDup.isChecked() ? "Y" : "N");
		// An existing end flag is kept as it is; a new survey starts with N.
		if(!vote.checkSt("SUV_END_YN")){
			vote.put("SUV_END_YN", "N");
		}
		vote.put("SUV_LST", exms);

		Intent resint = new Intent();
		resint.putExtra("VOTE_DATA", vote.toTransString());
		setResult(RESULT_OK, resint);
		finish();
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
		// The row's own map goes to the dialog as its parameter and comes back unchanged in
		// confirmDialogResult.
		if(se.obj instanceof OneSuvExm && se.intValue == R.id.laySuvExm){
			SkyDataMap exm = ((OneSuvExm)se.obj).getData();
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_DEL_EXM, Util.getString(R.string.senten_want_del),
					Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), exm);
		}
	}

	@Override
	public void confirmDialogResult(boolean isOk, int what, Object param) {
		if(isOk && what == CONFIRM_WHAT_ASK_DEL_EXM){
			// List.remove drops the first entry in exms equal to that map, then the rows are
			// redrawn.
			exms.remove(param);
			setSuvExm();
		}
	}

	@Override
	public void doResume() {
	}

	@Override
	public void doPause() {
	}

	@Override
	public void doWebResultCallback(String service, String method, int result, SkyDataMap data, SkyDataMap param) {
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}
}
