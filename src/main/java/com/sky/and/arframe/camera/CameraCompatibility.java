/*
 * Looks up two framework methods by reflection once, when the class loads, and calls them through
 * static wrappers. One wrapper reads the rotation of an activity's default display. The other
 * lists the preview sizes a camera's parameters support. Both wrappers depend on the method
 * handles set by the static initializer.
 */
package com.sky.and.arframe.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraCompatibility {

    private static Method mDefaultDisplay_getRotation;
    private static Method getSupportedPreviewSizes;

    static {
        // Runs once at class load, before either wrapper can be called, so each handle is already
        // set or left null.
        initCompatibility();
    };

    private static void initCompatibility() {
        try {
            getSupportedPreviewSizes = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
            mDefaultDisplay_getRotation = Display.class.getMethod("getRotation");
        } catch (NoSuchMethodException nsme) {
            // Method not available on this platform; the reflective handle stays null
        }
    }

    public static int getRotation(Activity activity) {
        // Returned when the reflective call fails, including a null handle, because the resulting
        // NullPointerException is caught below.
        int rotation = 1;
        try {
            WindowManager wm = (WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            Object o = mDefaultDisplay_getRotation.invoke(disp);
            if (o != null) {
                rotation = (Integer) o;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    public static List<Size> getSupportedPreviewSizes(Camera.Parameters param) {
        List<Size> rL =  null;
        try {
            Object o =  getSupportedPreviewSizes.invoke(param);
            if(o != null) {
                rL = (List<Size>) o;
            }
        } catch (InvocationTargetException e) {
            // Rethrows the invoked method's own unchecked failure unchanged; a checked cause is
            // wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(e);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Null when the call returned null or access was denied.
        return rL;
    }

}
