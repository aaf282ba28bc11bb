/*
 * Reports whether the device has an active, connected network; it answers false for a null
 * context, a missing connectivity service or no active network.
 */
package app.bluetooth.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static boolean isNetworkConnected(Context context) {
        boolean isNetworkAvailable = false;
        if (context == null) {
            return isNetworkAvailable;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return isNetworkAvailable;
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A network that exists but is still connecting counts as unavailable.
                isNetworkAvailable = networkInfo != null && networkInfo.isConnected();
                return isNetworkAvailable;
            }
        }
    }
}
