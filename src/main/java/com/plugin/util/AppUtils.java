/*
 * Gets the current Application by calling ActivityThread.currentApplication through reflection,
 * and returns null on any failure.
 */
package com.plugin.util;

import android.content.Context;

public class AppUtils {

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
