package com.tencent.tauth;

/**
 * STAND-IN for the QQ SDK (not served anywhere reachable): an error of a call. The stand-in
 * reports none.
 */
public class UiError {
}
