/*
 * A LinearLayout toggle built from widget_toggle, with a main title, an optional second line, an
 * underline for the on state and a badge. It can be created from XML, where text and onoff come
 * from res-auto attributes, or from code with a text, a size and a state. Each init inflates the
 * layout and stores the state. setUpLayout then looks up the child views and calls setupUi, which
 * every setter also calls to redraw from the stored fields.
 */
package com.sky.and.mania.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

public class ToggleButton extends LinearLayout {
	private static final String namespace = "http://schemas.android.com/apk/res-auto";
	private String tag = this.getClass().getName();
	private String text, text2;
	private boolean onoff = false;
	private String badgest = null;
	private TextView tvText = null, tvText2 = null, tvBadge = null;
	private View vLine = null;

	public ToggleButton(Context context) {
		super(context);
		this.init(context);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}
	
	public ToggleButton(Context context, String text, int textsize, boolean onoff) {
		super(context);
		this.init(context, text, textsize, onoff);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_toggle, this);
		this.setUpLayout();
	}
	
	private void init(Context context, String text, int textsize, boolean onoff) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_toggle, this);
		
		// The size is applied to both lines; a textsize of 0 or less keeps the layout's own size.
		if(textsize > 0) {
			tvText = (TextView) findViewById(R.id.tvText);
			tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
			tvText2 = (TextView) findViewById(R.id.tvText2);
			tvText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
		}

		this.text = text;
		this.onoff = onoff;
		this.setUpLayout();
	}
	
	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.widget_toggle, this);
		
		// getAttributeValue returns the raw value, so a resource reference arrives as "@" followed
		// by its numeric id. That id is parsed and resolved to its string. A value that fails to
		// parse or resolve becomes an empty title.
		text = attrs.getAttributeValue(namespace, "text");
		if(text != null && text.length() > 1 && text.charAt(0) == '@') {
			try {
				int id = Integer.parseInt(text.substring(1));
				text = this.getContext().getResources().getString(id);
			} catch (Exception e) {
				text = "";
			}
		}
		
		// onoff defaults to false when the attribute is missing.
		onoff = attrs.getAttributeBooleanValue(namespace, "onoff", false);
		Log.d(tag, "text:" + onoff);
		
		this.setUpLayout();
	}

	public void setBadgeNumber(int num) {
		if(num > 0)
			badgest = String.valueOf(num);
		else
			badgest = null;
		
		this.setupUi();
	}
	
	public void setBadge(String st) {
		if(Util.checkSt(st)) badgest = st;
		else badgest = null;
		
		this.setupUi();
	}

	public void setText(String text) {
		this.text = text;
		this.setupUi();
	}
	
	public void setText2(String text2) {
		this.text2 = text2;
		this.setupUi();
	}
	
	private void setupUi() {
		tvText.setText(text);
		
		// The second line takes no space unless text2 passes Util.checkSt.
		if(Util.checkSt(text2)) {
			tvText2.setText(text2);
			tvText2.setVisibility(View.VISIBLE);
		} else {
			tvText2.setText("");
			tvText2.setVisibility(View.GONE);
		}
		
		if(onoff) {
			tvText.setTypeface(Typeface.DEFAULT_BOLD);
			tvText.setTextColor(this.getResources().getColor(R.color.TabSelectTextColor));
			tvText2.setTextColor(this.getResources().getColor(R.color.TabSelectTextColor));
			vLine.setVisibility(View.VISIBLE);
		} else {
			tvText.setTypeface(Typeface.DEFAULT);
			tvText.setTextColor(this.getResources().getColor(R.color.TabTextColor));
			tvText2.setTextColor(this.getResources().getColor(R.color.TabTextColor));
			// The underline is GONE when off, so its space is removed, whereas ActionToggle only
			// makes its underline invisible.
			vLine.setVisibility(View.GONE);
		}

		tvBadge.setVisibility(View.GONE);
		if(Util.checkSt(badgest)) {
			Log.d(tag, "BADGE ST : "+badgest);
			tvBadge.setText(badgest);
			tvBadge.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnOff(boolean onoff) {
		// An unchanged state returns without a redraw.
		if(this.onoff == onoff) return;

		this.onoff = onoff;
		this.setupUi();
	}
	
	public boolean getOnOff() {
		return this.onoff;
	}
	
	/**
	 * Runs after the text and state fields are set, because setupUi reads them.
	 */
	private void setUpLayout() {
		tvText = (TextView) findViewById(R.id.tvText);
		tvText2 = (TextView) findViewById(R.id.tvText2);
		vLine = findViewById(R.id.vLine);
		tvBadge = (TextView) findViewById(R.id.tvBadgeNum);
		
		this.setupUi();
	}
}
