/*
 * Static helpers to check the lock screen, show or hide the soft keyboard and show toasts. Every
 * toast method shares the one static toast field: each cancels the toast held there before making
 * and showing a new one, so a new message replaces the old one instead of queuing behind it.
 * hideToast cancels it without showing a replacement.
 */
package com.quametro.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class UiUtils {
	
	/**
	 * The last toast shown by these methods, or null after hideToast.
	 */
	public static Toast toast;

    /**
     * Returns false when no KeyguardManager is available; otherwise returns true while the
     * keyguard restricts input.
     */
    public static boolean isLockScreen(Context context) {
        boolean result = false;

        KeyguardManager km = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        if(null != km) {
            result = km.inKeyguardRestrictedInputMode();
        }

        return result;
    }

    /**
     * Works through the view's window token; a null view or missing service makes it a no-op.
     */
    public static void hideOnScreenKeyboard(Context context, View editText) {
        InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null && editText != null) {
            mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showOnScreenKeyboard(Context context, View editText) {
        InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null && editText != null) {
            mgr.showSoftInput(editText, 0);
        }
    }
    
    public static void toast(Context context, int resId) {
    	if (toast != null) {
    		toast.cancel();
    		toast = null;
    	}
    	
    	// Uses the application context, so the toast does not hold on to the caller's activity.
    	toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    public static void longToast(Context context, int resId) {
    	if (toast != null) {
    		toast.cancel();
    		toast = null;
    	}
    	
    	toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_LONG);
    	toast.show();
    }
    
    public static void hideToast() {
    	if (toast != null) {
    		toast.cancel();
    		toast = null;
    	}
    }
    
    public static void toast(Context context, String text) {
    	if (toast != null) {
    		toast.cancel();
    		toast = null;
    	}
    	
    	toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    public static void longToast(Context context, String text) {
    	if (toast != null) {
    		toast.cancel();
    		toast = null;
    	}
    	
    	toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
    	toast.show();
    }
    
}
