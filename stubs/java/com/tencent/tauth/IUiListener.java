package com.tencent.tauth;

/**
 * STAND-IN for the QQ SDK (not served anywhere reachable): the result listener of its calls.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
