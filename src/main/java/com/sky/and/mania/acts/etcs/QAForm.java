/*
 * An activity for typing a question or message and sending it to the server. isCanBeforeLogin
 * returns true, so the screen may open before login. Tapping the right header button runs
 * saveAction, which checks the text, adds it as CNT to the base parameter map and calls the
 * "saveQa_cnt" web method. doWebResultCallback then handles the reply: on success it shows a toast
 * and closes the screen, and on failure it shows an error and keeps the text for another try.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class QAForm extends CommonActivity {
    /**** Overrided ****/
    protected boolean isCanBeforeLogin() { return true; }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpLayout();
        setUpData();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls read the new extras instead of
        // those from the first launch.
        super.setIntent(intent);
        setUpData();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /** Event **/
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.hdrLeft) {
            finish();
        }
        if(id == R.id.hdrRight) {
            saveAction();
        }
    }
    private void saveAction() {
        String cnt = etCnt.getText().toString();

        // When Util.checkSt rejects the text, only a toast is shown and no request is made.
        if(!Util.checkSt(cnt)) {
            Util.toastShort(R.string.senten_cont_not_input);
            return;
        }
        SkyDataMap object = doc.git().getBaseParam();

        // The screen can open before login, so this guard closes it without sending when there is
        // no base parameter map or its USR_SEQ is below 1.
        if(object==null || object.getAsInt("USR_SEQ") < 1) {
            finish();
            return;
        }
        object.put("CNT", cnt);

        // The reply arrives in doWebResultCallback, which matches it by the method name
        // "saveQa_cnt", so both strings must stay the same.
        SkyWebServiceCaller.webServiceAction(this, "maniam", "saveQa_cnt", object, true);
    }
    @Override
    public void doResume() { }
    @Override
    public void doPause() {
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /* layout */
    private EditText etCnt = null;
    private void setUpLayout() {
        setContentView(R.layout.act_qaform);

        findViewById(R.id.hdrLeft).setOnClickListener(this);
        findViewById(R.id.hdrRight).setOnClickListener(this);
        etCnt = (EditText)findViewById(R.id.etCnt);
    }
    private void setUpData() {
    }
	@Override
	public void doWebResultCallback(String apiName, String methodName, int resultCode,
									SkyDataMap resultMap, SkyDataMap requestParams) {

		if (methodName.equals("saveQa_cnt")) {
			// Only resultCode 1 counts as success. Any other code shows the server's ErrSt text if
			// present, or else the generic network error, and the screen stays open.
			if (resultCode == 1) {
				Util.toastShort(R.string.senten_proccess_done);
				finish();
			} else {
				if(resultMap!=null && resultMap.checkSt("ErrSt")) Util.toastShort(resultMap.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
            return;
		}

	}
	@Override
	public void OnSkyEvent(SkyEvent e) {
		int id = e.obj.getId();
	}
	@Override
	public boolean aliveOrDie() {
		return true;
	}
}
