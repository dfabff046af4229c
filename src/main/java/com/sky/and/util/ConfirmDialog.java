/*
 * Shows a dimmed, translucent yes/no dialog and reports the choice back through a ConfirmCallback.
 * Creating the dialog also displays it, so pushConfirm only has to create the instance, and the
 * layout is built in onCreate when show first runs. The what code and param given at creation are
 * passed back unchanged with the result, so one callback can tell several prompts apart.
 */
package com.sky.and.util;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sky.and.mania.Base.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

	private TextView tvTitle = null;
	private View butNegative = null;
	private TextView tvNegative = null;
	private View butPositive = null;
	private TextView tvPositive = null;

	private ConfirmCallback cback = null;
	private int cwhat = 0;
	private Object cparam = null;

	private String message = "";
	private String yesst = "";
	private String nost = "";

	/**
	 * Takes its Context from the callback, stores the texts and only then calls show, so every
	 * field must be set before show triggers onCreate.
	 */
	public ConfirmDialog(ConfirmCallback cback, final int what, final String message, final String yesst, final String nost, final Object param) {
		super(cback.getContext(), android.R.style.Theme_Translucent_NoTitleBar);
		this.cback = cback;
		this.cwhat = what;
		this.cparam = param;
		this.message = message;
		this.nost = nost;
		this.yesst = yesst;
		show();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.5f;
		getWindow().setAttributes(lp);
		setLayout();
	}

	private void setLayout() {
		setContentView(R.layout.confirm_dialog);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		butNegative = findViewById(R.id.butNegative);
        tvNegative = (TextView) findViewById(R.id.tvNegative);
		butPositive = findViewById(R.id.butPositive);
		tvPositive = (TextView) findViewById(R.id.tvPositive);

		tvTitle.setText(message);
        tvNegative.setText(nost);
		tvPositive.setText(yesst);

		butNegative.setOnClickListener(this);
		butPositive.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Both buttons dismiss the dialog first and then call back, so the callback runs with this
		// dialog already closed; false means the negative button was pressed.
		if(view.getId() == R.id.butNegative) {
			this.dismiss();
			cback.confirmDialogResult(false, cwhat, cparam);
		}
		else if(view.getId() == R.id.butPositive) {
			this.dismiss();
			cback.confirmDialogResult(true, cwhat, cparam);
		}
	}

	public static void pushConfirm(ConfirmCallback sender, final int what, final String message, final String yesst, final String nost, final Object param) {
		new ConfirmDialog(sender, what, message, yesst, nost, param);
	}

}
