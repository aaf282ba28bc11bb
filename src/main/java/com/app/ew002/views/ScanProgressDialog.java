package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.cmh1c.R;

/**
 * Bottom-anchored prompt telling that the earbuds' firmware is out of date. setLevel() sets the
 * version shown; confirm goes on to the upgrade, cancel leaves.
 */
public class ScanProgressDialog extends Dialog {

    private ScanProgressListener listener;
    private int yOffset;

    public ScanProgressDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private ScanProgressDialog(Context context, int theme) {
        this(context, theme, Gravity.BOTTOM, 0);
    }

    private ScanProgressDialog(Context context, int theme, int gravity, int yOffset) {
        super(context, theme);
        // Only the two buttons close it.
        setCancelable(false);
        this.yOffset = yOffset;
        getWindow().setGravity(gravity);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_scan_progress);

        // The listener runs before dismiss(), and the dialog closes even when no listener is set.
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.cancel();
                }
                dismiss();
            }
        });
    }

    /**
     * Shows the version as ScanBTDeviceActivity.showVersion does: 130 gives "1.0.0.130".
     */
    public void setLevel(int firmwareVersion) {
        String version = "1.0." + firmwareVersion / 1000 + "." + firmwareVersion % 1000;
        TextView textView = findViewById(R.id.text);
        textView.setText(getContext().getString(R.string.firmware_out_of_date, version));
    }

    public void setListener(ScanProgressListener listener) {
        this.listener = listener;
    }

    public interface ScanProgressListener {

        void onConfirm();

        void cancel();
    }

    @Override
    public void show() {
        super.show();

        if (getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (lp == null) {
            return;
        }

        lp.y = yOffset;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);
    }
}
