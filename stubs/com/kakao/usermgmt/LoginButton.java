/*
 * A stand-in for the Kakao SDK v1 login button (a view of the SDK, used in layouts as the Kakao sign-in button).
 * Like the real one it sets its own click listener when attached to the window, so a click always opens the
 * Kakao session (Session.open(), stand-in).
 */
package com.kakao.usermgmt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.kakao.auth.Session;

public class LoginButton extends Button {
	public LoginButton(Context context) { super(context); }
	public LoginButton(Context context, AttributeSet attrs) { super(context, attrs); }
	public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session.getCurrentSession().open();
			}
		});
	}
}
