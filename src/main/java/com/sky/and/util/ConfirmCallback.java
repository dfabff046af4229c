/*
 * Lets a ConfirmDialog get its Context and report which button was pressed.
 */
package com.sky.and.util;

import android.content.Context;

public interface ConfirmCallback {

    public void confirmDialogResult(boolean result, int what, Object param);
    public Context getContext();

}
