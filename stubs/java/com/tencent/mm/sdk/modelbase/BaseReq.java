package com.tencent.mm.sdk.modelbase;

/**
 * STAND-IN for the WeChat SDK (not served anywhere reachable): a request to WeChat.
 */
public abstract class BaseReq {
    public String transaction;
}
