/*
 * Answers connectivity questions through the Android ConnectivityManager. These are whether a
 * given network type is connected or connecting, whether the active network is fully connected,
 * and whether the mobile network type is up.
 */
package com.admixer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.admixer.Logger.LogLevel;

class NetUtil {

	/**
	 * Counts a network that is still connecting as up; netType is a ConnectivityManager TYPE_
	 * constant, and a type with no NetworkInfo gives false.
	 */
	public static boolean isNetworkConnected(Context context, int netType) {
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connec.getNetworkInfo(netType);
		if (netInfo == null) {
            return false;
        }

		return netInfo.isConnectedOrConnecting();
    }

	public static boolean isInternetConnected(Context context) {
		ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connec == null) {
            Logger.writeLog(LogLevel.Error, "ConnectivityManager Not Provieded");
            return false;
        }

        NetworkInfo netInfo = null;
        try {
            netInfo = connec.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.writeLog(LogLevel.Error, "Need android.permission.ACCESS_NETWORK_STATE Permission");
        }
        // A missing active network, or a lookup that threw (logged as the missing permission),
        // ends here as false.
        if (netInfo == null) {
            return false;
        }

		return netInfo.isConnected();
	}

	/**
	 *
	 * 3G 사용 여부를 검사한다.
	 */
	public static boolean is3GConnected(Context pContext) {
		// Any mobile data network counts here, not only 3G.
		if (isNetworkConnected(pContext, ConnectivityManager.TYPE_MOBILE)) {
			return true;
		}
		return false;
	}
}
