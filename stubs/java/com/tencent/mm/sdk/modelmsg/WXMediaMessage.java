package com.tencent.mm.sdk.modelmsg;

/**
 * STAND-IN for the WeChat SDK (not served anywhere reachable): a message to share.
 */
public class WXMediaMessage {
    public String title;
    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject object) {
        mediaObject = object;
    }

    public interface IMediaObject {
    }
}
