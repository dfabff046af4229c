/*
 * Supplies the default image-loading rules: which image kinds are cropped to a circle, how long
 * each kind stays cached, and how a loaded bitmap is put into its target view. Each image kind is
 * identified by the string resource id of its URL, compared against fixed resource ids.
 * getInstance creates one shared instance on first use.
 */
package com.sky.and.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;

public class DefaultChangImgHandler implements ChangImgLoaderInterface {

    private static DefaultChangImgHandler dcih = null;

    public static DefaultChangImgHandler getInstance() {
        if(dcih==null)
            dcih = new DefaultChangImgHandler();
        return dcih;
    }

    private DefaultChangImgHandler() {

    }

    @Override
    public Context getContext() {
        return doc.getApplication();
    }

    @Override
    public Bitmap changImgGenProcessor(Bitmap bitmap, int aidUrlRes) {
        // Profile thumbnail and SNS profile images are returned circled, and every other kind
        // passes through unchanged.
        if(aidUrlRes == R.string.prfThumbImgUrl)
            return Util.getCircledBitmap(bitmap);
        else if(aidUrlRes == R.string.snsPrfImgUrl)
            return Util.getCircledBitmap(bitmap);
        else
            return bitmap;
    }

    @Override
    public int changCacheSecond(int aidUrlRes) {
        // Lifetimes come from integer resources: thumbnails and backgrounds share the profile
        // lifetime, emoticon icons use the permanent one, and everything else uses the default.
        if(aidUrlRes == R.string.prfThumbImgUrl)
            return doc.getApplication().getResources().getInteger(R.integer.prfImgAliveSeconds);
        else if(aidUrlRes == R.string.BkgImgUrl)
            return doc.getApplication().getResources().getInteger(R.integer.prfImgAliveSeconds);
        else if(aidUrlRes == R.string.emoIcoUrl)
            return doc.getApplication().getResources().getInteger(R.integer.permanentImgAliveSeconds);
        else
            return doc.getApplication().getResources().getInteger(R.integer.defaultImgAliveSeconds);
    }

    @Override
    public void changAfterApplyProcess(Bitmap bitmap, View aimView, int aidUrlRes) {
        // Views that are not ImageView are left untouched, and so is any target when the bitmap is
        // null.
        if(aimView instanceof ImageView) {
            if(bitmap==null || aimView==null)
                return;
            ImageView imgView = (ImageView) aimView;
            imgView.setImageBitmap(bitmap);
            aimView.requestLayout();
        }
    }
}
