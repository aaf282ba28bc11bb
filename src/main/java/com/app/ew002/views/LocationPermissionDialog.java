/*
 * Shows a bottom-anchored, full-width prompt, used for a location permission request, with a
 * message and two buttons. configure inflates the layout and sets the message and optional labels.
 * It must run before show or hideCancelButton, because their findViewById calls depend on that
 * layout. Either button calls the matching LocationListener method, if one is set, and then
 * dismisses.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.bluetooth.util.ByteUtil;

import com.huawei.cmh1c.R;

public class LocationPermissionDialog extends Dialog {

    private LocationListener listener;
    /**
     * Copied into the window attributes in show; the only public constructor passes 0.
     */
    private int yOffset;

    public LocationPermissionDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private LocationPermissionDialog(Context context, int theme) {
        this(context, theme, Gravity.BOTTOM, 0);
    }

    private LocationPermissionDialog(Context context, int theme, int gravity, int yOffset) {
        super(context, theme);
        // The back key cannot close the prompt, so it ends through a button press.
        setCancelable(false);
        this.yOffset = yOffset;
        getWindow().setGravity(gravity);
    }

    public void configure(final String text, String confirm, String cancel) {

        setContentView(R.layout.dialog_location_permissions);

        TextView textView = findViewById(R.id.text);
        textView.setText(text);

        // Labels that ByteUtil.isEmpty accepts are skipped, so the layout's own button text stays.
        if(!ByteUtil.isEmpty(confirm)) {
            TextView confirmBtn = findViewById(R.id.confirm_btn);
            confirmBtn.setText(confirm);
        }

        if(!ByteUtil.isEmpty(cancel)) {
            TextView cancelBtn = findViewById(R.id.cancel_btn);
            cancelBtn.setText(cancel);
        }

        // The click handlers read the listener field when they fire, so a listener set after
        // configure is still used.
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

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    public interface LocationListener {

        void onConfirm();

        void cancel();
    }

    /**
     * Also removes the divider line1 so the remaining confirm button stands alone.
     */
    public void hideCancelButton() {
        findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        findViewById(R.id.line1).setVisibility(View.GONE);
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

        // Applied after the base show; with bottom gravity the y value of 0 keeps the window on
        // the bottom edge, full width, with content height.
        lp.y = yOffset;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);
    }
}
