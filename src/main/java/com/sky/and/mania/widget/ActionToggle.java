/*
 * Builds one tab of JcyActionBar as a plain object that inflates its own view from the bar's
 * context, rather than being a View itself. The constructor fixes the layout mode and the starting
 * state. setUpLayout then looks up the child views. Every setter stores a value and calls setupUi,
 * which redraws the text, the selected styling and the badge from the stored fields. The bar
 * places getView() in its tab row and switches the state through setOnOff.
 */
package com.sky.and.mania.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

public class ActionToggle {
	private String tag = this.getClass().getName();
	private String text;
	private boolean onoff = false;
	private String badgest = null;
	private View myView = null;
	private TextView tvText = null, tvBadge = null;
	private View vLine = null;
	private String mode = null;
	private JcyActionBar bar = null;

	public ActionToggle(JcyActionBar bar, String text, int textsize, String mode, boolean onoff) {
		this.bar = bar;
		this.mode = mode;
		init(text, textsize, onoff);
	}

	/**
	 * The text size is applied here, before setUpLayout runs. setUpLayout looks tvText up again by
	 * the same id and gets the same view, so the size stays.
	 */
	private void init(String text, int textsize, boolean onoff) {
		LayoutInflater inflater = (LayoutInflater) bar.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView = inflater.inflate(R.layout.w_action_toggle, null);

		if (textsize > 0) {
			tvText = (TextView) myView.findViewById(R.id.tvText);
			tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
		}

		LinearLayout.LayoutParams plp;
		// In "scroll" mode the tab body wraps its content, so tabs grow with their titles;
		// otherwise it fills the width the bar hands out. Both modes set height 0 with weight 1.
		if ("scroll".equals(mode)) {
			plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			plp.weight = 1;
			myView.findViewById(R.id.layRelay).setLayoutParams(plp);
		} else {
			plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			plp.weight = 1;
			myView.findViewById(R.id.layRelay).setLayoutParams(plp);
		}

		// text and onoff must be set before setUpLayout, because it ends by calling setupUi, which
		// reads them.
		this.text = text;
		this.onoff = onoff;
		this.setUpLayout();
	}

	/**
	 * Zero or a negative count clears the badge; 3 shows "3".
	 */
	public void setBadgeNumber(int num) {
		if (num > 0)
			badgest = String.valueOf(num);
		else
			badgest = null;

		this.setupUi();
	}

	public void setBadge(String st) {
		if (Util.checkSt(st)) badgest = st;
		else badgest = null;

		this.setupUi();
	}

	public void setText(String text) {
		this.text = text;
		this.setupUi();
	}

	public String getText() {
		return this.text;
	}

	private void setupUi() {
		if (text != null) tvText.setText(text);
		else tvText.setText("");

		if (onoff) {
			tvText.setTypeface(Typeface.DEFAULT_BOLD);
			tvText.setTextColor(bar.getContext().getResources().getColor(R.color.TabSelectTextColor));
			vLine.setVisibility(View.VISIBLE);
		} else {
			tvText.setTypeface(Typeface.DEFAULT);
			tvText.setTextColor(bar.getContext().getResources().getColor(R.color.TabTextColor));
			// INVISIBLE keeps the underline's space, so toggling the state does not shift the
			// layout.
			vLine.setVisibility(View.INVISIBLE);
		}

		// The badge is hidden first and shown again only when badgest passes Util.checkSt, so a
		// cleared badge disappears.
		tvBadge.setVisibility(View.GONE);
		if (Util.checkSt(badgest)) {
			Log.d(tag, "BADGE ST : " + badgest);
			tvBadge.setText(badgest);
			tvBadge.setVisibility(View.VISIBLE);
		}
	}

	public void setOnOff(boolean onoff) {
		// Skipping an unchanged state lets the bar call this on every tab while redrawing only the
		// tabs that change.
		if (this.onoff == onoff) return;
		this.onoff = onoff;
		this.setupUi();
	}

	public boolean getOnOff() {
		return this.onoff;
	}

	public View getView() {
		return myView;
	}

	private void setUpLayout() {
		tvText = (TextView) myView.findViewById(R.id.tvText);

		if ("scroll".equals(mode)) {
			// The cast requires tvText to sit in a RelativeLayout in w_action_toggle. The 15dp
			// side margins pad the titles in scroll mode, where each tab's width follows its text.
			RelativeLayout.LayoutParams prlp = (RelativeLayout.LayoutParams) tvText.getLayoutParams();
			int px = Util.dpToPixel(15, bar.getContext());
			prlp.setMargins(px, 0, px, 0);
			tvText.setLayoutParams(prlp);
		}

		vLine = myView.findViewById(R.id.vLine);
		tvBadge = (TextView) myView.findViewById(R.id.tvBadgeNum);
		this.setupUi();
	}
}
