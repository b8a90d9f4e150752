/*
 * A small replacement of the OpenUDID library (org.OpenUDID), written for this app from its callers
 * (SplashActivity, LoginActivity), not from the library's source.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Keeps one random device id in SharedPreferences: sync makes it the first time and loads it
 * afterwards; getOpenUDID returns it (null before sync).
 */
public class OpenUDID_manager {

    private static final String PREFS = "openudid_prefs";
    private static final String KEY = "openudid";

    private static String openUDID;

    public static void sync(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = Long.toHexString(new SecureRandom().nextLong());
            prefs.edit().putString(KEY, id).commit();
        }
        openUDID = id;
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}
