package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * STAND-IN for the WeChat SDK (the SDK and the WeChat app are not to be had): registering
 * succeeds, and a web page sent to a chat or the friends' circle is printed to the log.
 */
public final class WXAPIFactory {
    private static final String TAG = "WXAPI(stand-in)";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                String scene = send.scene == SendMessageToWX.Req.WXSceneTimeline ? "timeline" : "session";
                Log.i(TAG, "send to " + scene + ": " + send.message.title + " "
                        + ((WXWebpageObject) send.message.mediaObject).webpageUrl);
                return true;
            }
        };
    }
}
