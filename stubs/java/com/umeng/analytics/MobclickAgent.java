package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the Umeng analytics SDK (not served anywhere reachable): events are printed to the
 * log, not sent.
 */
public final class MobclickAgent {
    private MobclickAgent() {
    }

    public static void onProfileSignIn(String userId) {
        Log.i("MobclickAgent(stand-in)", "sign in " + userId);
    }

    public static void onResume(Context context) {
        Log.i("MobclickAgent(stand-in)", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i("MobclickAgent(stand-in)", "pause " + context.getClass().getSimpleName());
    }
}
