// Stand-in for the app-store update SDK. The store is a remote service: nothing is fetched,
// every check answers "no update".
package com.huawei.updatesdk;

import android.content.Context;
import android.content.Intent;

import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class UpdateSdkAPI {
    /** Extra of the onUpdateInfo intent that holds the result of the check. */
    public static final String STATUS = "status";
    /** STATUS value: no newer version. */
    public static final int NO_UPDATE = 3;

    public static void checkClientOTAUpdate(Context context, CheckUpdateCallBack callback,
                                            boolean showDialog, int checkType, boolean game) {
        Intent intent = new Intent();
        intent.putExtra(STATUS, NO_UPDATE);
        callback.onUpdateInfo(intent);
    }
}
