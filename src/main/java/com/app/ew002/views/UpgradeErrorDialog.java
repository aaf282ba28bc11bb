/*
 * Shows a bottom-anchored, full-width prompt with a message and two buttons. configure inflates
 * the layout and sets the message and optional button labels, so it must be called before show.
 * Either button calls the matching UpgradeListener method, if one is set, and then dismisses.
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

public class UpgradeErrorDialog extends Dialog {

    private UpgradeListener listener;
    /**
     * Vertical offset written into the window attributes by show; the public constructor supplies
     * 0.
     */
    private int yOffset;

    public UpgradeErrorDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private UpgradeErrorDialog(Context context, int theme) {
        this(context, theme, Gravity.BOTTOM, 0);
    }

    private UpgradeErrorDialog(Context context, int theme, int gravity, int yOffset) {
        super(context, theme);
        // The prompt cannot be closed with the back key, so the user must press one of its
        // buttons.
        setCancelable(false);
        this.yOffset = yOffset;
        getWindow().setGravity(gravity);
    }

    public void configure(final String text, String confirm, String cancel) {

        setContentView(R.layout.dialog_upgrade_error);

        TextView textView = findViewById(R.id.text);
        textView.setText(text);

        // A label that ByteUtil.isEmpty accepts leaves the default text from the layout on that
        // button.
        if(!ByteUtil.isEmpty(confirm)) {
            TextView confirmBtn = findViewById(R.id.confirm_btn);
            confirmBtn.setText(confirm);
        }

        if(!ByteUtil.isEmpty(cancel)) {
            TextView cancelBtn = findViewById(R.id.cancel_btn);
            cancelBtn.setText(cancel);
        }

        // The listener is looked up when the button is pressed, so it may be set after configure;
        // the dialog dismisses whether or not a listener is set.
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

    public void setListener(UpgradeListener listener) {
        this.listener = listener;
    }

    public interface UpgradeListener {

        void onConfirm();

        void cancel();
    }

    @Override
    public void show() {
        super.show();

        // The size is adjusted after the base show; missing window or attributes leave the theme's
        // default size.
        if (getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (lp == null) {
            return;
        }

        // Full width at content height, sitting yOffset pixels above the bottom edge because of
        // the bottom gravity.
        lp.y = yOffset;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);
    }

}
