package com.tencent.mm.sdk.modelmsg;

/**
 * STAND-IN for the WeChat SDK (not served anywhere reachable): a web page to share.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
