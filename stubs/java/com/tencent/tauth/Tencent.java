package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the QQ SDK's entry point (the SDK and the QQ app are not to be had): login
 * completes, on the main thread, as the one stand-in QQ account; a share to QQ or Qzone is
 * printed to the log and completes with ret 0.
 */
public class Tencent {
    private static final String TAG = "Tencent(stand-in)";
    /** the stand-in QQ account */
    public static final String STAND_IN_OPENID = "0A1B2C3D4E5F60718293A4B5C6D7E8F9";

    private final QQToken token = new QQToken();

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void setOpenId(String openId) {
        // the stand-in keeps no QQ session
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        // the stand-in keeps no QQ session
    }

    public QQToken getQQToken() {
        return token;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        JSONObject values = new JSONObject();
        try {
            values.put("openid", STAND_IN_OPENID);
            values.put("access_token", Long.toHexString(System.nanoTime()));
            values.put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, values);
    }

    /** login completes at once here, so no result comes back to hand on */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("QQ", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("Qzone", params, listener);
    }

    private void share(String target, Bundle params, IUiListener listener) {
        Log.i(TAG, "share to " + target + ": " + params.getString("title") + " " + params.getString("targetUrl"));
        JSONObject ret = new JSONObject();
        try {
            ret.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, ret);
    }

    static void complete(final IUiListener listener, final Object response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
