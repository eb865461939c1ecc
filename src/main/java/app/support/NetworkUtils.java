/*
 * Sorts the current connection into three integer codes, checking Wi-Fi first and then mobile.
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
    // 返回值为1代表wifi连接，2代表4G，3代表没连接
    public static int getNetworkType(Context cx)
    {
        ConnectivityManager cm = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
        // CONNECTING counts the same as CONNECTED, and Wi-Fi is checked first, so a device with
        // both links up reports 1.
        if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
        {
            return 1;
        }

        // Any mobile data link returns 2 whatever its generation. A missing NetworkInfo gives a
        // null state and falls through to 3.
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
        if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
        {
            return 2;
        }

        return 3;
    }
}
