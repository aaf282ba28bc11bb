/*
 * Shows a bottom-anchored, full-width notice that the back key cannot close. It has a single
 * confirm button that only dismisses it and reports nothing to the caller. The layout is inflated
 * in the constructor, so the dialog can be shown straight away.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.huawei.cmh1c.R;

public class DeviceResetDialog extends Dialog {

    private int yOffset;

    public DeviceResetDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private DeviceResetDialog(Context context, int theme) {
        this(context, theme, Gravity.BOTTOM, 0);
    }

    private DeviceResetDialog(Context context, int theme, int gravity, int yOffset) {
        super(context, theme);
        setCancelable(false);
        this.yOffset = yOffset;
        getWindow().setGravity(gravity);
        // The layout is set here, after the window gravity, so callers need no configure step
        // before show.
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_device_reset);
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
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

        // yOffset is 0 through the public constructor, so the window sits flush against the bottom
        // edge at full width.
        lp.y = yOffset;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);
    }
}
