/*
 * A BoardImageViewer page that shows a fixed page_image_null layout. The constructor stores the
 * viewer as base and inflates the view once, and getFragmentView returns that same view each time.
 * The lifecycle hooks do nothing. webResultCallback only reacts to failed getUserNumber results by
 * showing a toast.
 */
package com.sky.and.mania.acts.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.util.Util;

public class pageImageNull extends PageFragmentInterface implements View.OnClickListener {
    private String tag = "pageImageNull";

    private View myView = null;


    public pageImageNull(BoardImageViewer _base) {
        super();
        // base must be set before setUpLayout, because inflation uses it as the Context.
        this.base = _base;
        setUpLayout();
    }

    private void setUpLayout() {
        // Inflated with no parent, so the root's layout params come from whatever container adds
        // it later.
        myView = LayoutInflater.from(base).inflate(R.layout.page_image_null, null);
    }

    @Override
    public void viewSelected(){
        setUpData();
    }


    private void setUpData(){}

    @Override
    public void onClick(View view) {
        int v_id = view.getId();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
    @Override
    public void invalidate() {
    }

    @Override
    public View getFragmentView() {
        return myView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
    }

    @Override
    public void webResultCallback(String reqId, String method, int result, SkyDataMap colData, SkyDataMap orgParam) {
        // A result other than 1 shows the server's ErrSt text if present, otherwise the generic
        // network error string.
        if (method.equals("getUserNumber")) {

            if (result != 1) {
                if (colData != null && colData.checkSt("ErrSt"))
                    Util.toastShort(colData.getAsString("ErrSt"));
                else
                    Util.toastShort(R.string.err_inet_com);
            }
        }
    }

    @Override
    public void destroyFragmentView() {

    }
}
