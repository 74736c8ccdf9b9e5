/*
 * Reports which network type is connected, as a code that ranks Wi-Fi ahead of mobile data.
 */
package com.melsatec.online.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    /**
     * check the network status
     *
     * @return 1 - wifi ; 2 - gprs ; 0 - none
     */
    public static int CheckNetWork(Context activity) {
        boolean isWifiConnect, isGprsConnect;

        ConnectivityManager connectMgr = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.getState() == NetworkInfo.State.CONNECTED)
            isWifiConnect = true;
        else
            isWifiConnect = false;

        NetworkInfo mGprs = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo returns null for a type the device does not support, so a null mobile
        // entry counts as not connected.
        if (mGprs != null && mGprs.getState() == NetworkInfo.State.CONNECTED)
            isGprsConnect = true;
        else
            isGprsConnect = false;

        // Wi-Fi is tested first, so with both connected the result is 1; 2 needs Wi-Fi down and
        // mobile up.
        return (isWifiConnect) ? 1 : ((isGprsConnect) ? 2 : 0);
    }
}
