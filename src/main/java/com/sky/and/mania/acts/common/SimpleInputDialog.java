/*
 * Shows a translucent modal with a title message and one text field prefilled with the old
 * content, and records the outcome in a SkyDataMap that getResponse returns. The map starts as
 * CANCEL tagged with the caller's cwhat code, and it becomes OK with the entered CNT text only
 * when the positive button is pressed.
 */
package com.sky.and.mania.acts.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

public class SimpleInputDialog extends Dialog implements View.OnClickListener {

    private SkyDataMap res = new SkyDataMap();
    private TextView tvTitle = null;
    private EditText etCnt = null;
    private View butNegative=null, butPositive=null;
    /**
     * Echoed back under WHAT in the response.
     */
    private int cwhat = 0;
    private String message = "", oldcnt="";
    private boolean issingle = false;

    public SimpleInputDialog(Context context, int cwhat, String message, String oldcnt, boolean issingle) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.cwhat = cwhat;
        this.oldcnt = oldcnt;
        this.issingle = issingle;
        this.message = message;
        // The constructor shows the dialog itself, which runs onCreate on first show.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res.put("WHAT", cwhat);
        // Seeded with CANCEL so the negative button, or any dismissal other than the positive
        // button, leaves a cancel result.
        res.put("RESULT", "CANCEL");
        // The fresh LayoutParams replace the window's attributes, dimming what lies behind to half
        // and resizing for the soft keyboard.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        getWindow().setAttributes(lp);
        setLayout();
    }

    private void setLayout() {
        setContentView(R.layout.dialg_simple_input);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etCnt = (EditText) findViewById(R.id.etCnt);
        butNegative = findViewById(R.id.butNegative);
        butPositive = findViewById(R.id.butPositive);

        tvTitle.setText(message);
        etCnt.setText(oldcnt);
        // When issingle is true, input stays on one line; when false, multi-line input is allowed.
        etCnt.setSingleLine(this.issingle);
        butNegative.setOnClickListener(this);
        butPositive.setOnClickListener(this);
    }

    public SkyDataMap getResponse() { return res; }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.butNegative) {
            dismiss();
        } else if(v.getId()==R.id.butPositive) {
            res.put("WHAT", cwhat);
            res.put("RESULT", "OK");
            res.put("CNT", etCnt.getText().toString());
            dismiss();
        }
    }
}
