package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the QQ SDK's profile call: answers, on the main thread, with the stand-in QQ
 * account's profile.
 */
public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    /**
     * The profile is fixed and the token is ignored. The SDK's call instead fetches the signed-in
     * account's profile over the network.
     */
    public void getUserInfo(final IUiListener listener) {
        final JSONObject profile = new JSONObject();
        try {
            profile.put("nickname", "QQ用户");
            profile.put("gender", "男");
            profile.put("figureurl_1", "http://qzapp.qlogo.example/avatar/50.png");
            profile.put("figureurl_2", "http://qzapp.qlogo.example/avatar/100.png");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(profile);
            }
        });
    }
}
