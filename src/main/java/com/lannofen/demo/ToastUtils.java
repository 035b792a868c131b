package com.lannofen.demo;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts. Call on the UI thread; screens reach it from other threads through runOnUiThread.
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
