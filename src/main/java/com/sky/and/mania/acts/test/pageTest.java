/*
 * Inflates the page_test layout as a page for the Tester activity and returns it through
 * getFragmentView. Its web callback handles only getUserNumber: it does nothing on success and
 * shows an error toast on failure. setUpData runs on each viewSelected and has no body.
 */
package com.sky.and.mania.acts.test;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.util.Util;

public class pageTest extends PageFragmentInterface implements View.OnClickListener {
	private String tag = "pageTest";

	private View myView = null;

	/**
	 * base is set before setUpLayout because the inflater takes it as the context.
	 */
	public pageTest(Tester act) {
		base = act;

		setUpLayout();
	}

	@Override
	public void viewSelected() {
		setUpData();
	}

	/**
	 * Not an override here, so it runs only if a caller invokes it directly.
	 */
	public void viewUnselected() {
	}

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_test, null);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int vid = v.getId();

		if (vid == R.id.butShare) {
			// the share button has no action
		}
	}

	/* (non-Javadoc)
	 * @see com.sky.and.mania.PageFragmentInterface#getFragmentView()
	 */
	@Override
	public View getFragmentView() {
		return myView;
	}

	/* (non-Javadoc)
	 * @see com.sky.and.mania.PageFragmentInterface#webResultCallback(java.lang.String, java.lang.String, int, com.sky.and.data.SkyDataMap, com.sky.and.data.SkyDataMap)
	 */
	@Override
	public void webResultCallback(String ServiceName, String ActionName, int Result, SkyDataMap ResultData, SkyDataMap Param) {
		// Only getUserNumber results are handled; on failure the server's ErrSt text is shown if
		// present, otherwise the generic network error.
		if(ActionName.equals("getUserNumber")) {
			if(Result==1) {
			} else {
				if(ResultData != null && ResultData.checkSt("ErrSt")) {
					Util.toastShort(ResultData.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void destroyFragmentView() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/* (non-Javadoc)
	 * @see com.sky.and.mania.PageFragmentInterface#invalidate()
	 */
	@Override
	public void invalidate() {

	}

	private void setUpData() {
	}

}
