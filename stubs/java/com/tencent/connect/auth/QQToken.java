package com.tencent.connect.auth;

/**
 * STAND-IN for the QQ SDK (not served anywhere reachable): the signed-in QQ account's token.
 */
public class QQToken {
}
