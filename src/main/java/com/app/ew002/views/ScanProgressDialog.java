package com.app.ew002.views;

import android.content.Context;

import com.huawei.cmh1c.R;

/**
 * ConfirmDialog telling that the earbuds' firmware is out of date. setLevel() sets the version
 * shown; confirm goes on to the upgrade, cancel leaves.
 */
public class ScanProgressDialog extends ConfirmDialog {

    public ScanProgressDialog(Context context) {
        super(context);
    }

    /**
     * Shows the version as ScanBTDeviceActivity.showVersion does: 130 gives "1.0.0.130".
     */
    public void setLevel(int firmwareVersion) {
        String version = "1.0." + firmwareVersion / 1000 + "." + firmwareVersion % 1000;
        configure(getContext().getString(R.string.firmware_out_of_date, version),
                getContext().getString(R.string.update_btn), getContext().getString(R.string.cancel));
    }

    public interface ScanProgressListener extends ConfirmListener {
    }
}
