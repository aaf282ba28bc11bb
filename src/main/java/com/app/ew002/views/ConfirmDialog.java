/*
 * Shows a bottom-anchored, full-width prompt with a message and two buttons. configure supplies
 * the message and optional button labels. Either button calls the matching ConfirmListener method,
 * if a listener is set, and then dismisses. configure must run before show or either hide method,
 * because it inflates the layout that every findViewById here searches.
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

public class ConfirmDialog extends Dialog {

    private ConfirmListener listener;
    /**
     * Vertical window offset that show copies into the window attributes; the public constructor
     * passes 0, so the dialog sits against the bottom edge.
     */
    private int yOffset;

    public ConfirmDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private ConfirmDialog(Context context, int theme) {
        this(context, theme, Gravity.BOTTOM, 0);
    }

    private ConfirmDialog(Context context, int theme, int gravity, int yOffset) {
        super(context, theme);
        // Back key does not close the dialog, so the user leaves it through its buttons.
        setCancelable(false);
        this.yOffset = yOffset;
        getWindow().setGravity(gravity);
    }

    public void configure(final String text, String confirm, String cancel) {

        setContentView(R.layout.dialog_confirm);

        TextView textView = findViewById(R.id.text);
        textView.setText(text);

        // A label that ByteUtil.isEmpty accepts is skipped, leaving the button text from the
        // layout.
        if(!ByteUtil.isEmpty(confirm)) {
            TextView confirmBtn = findViewById(R.id.confirm_btn);
            confirmBtn.setText(confirm);
        }

        if(!ByteUtil.isEmpty(cancel)) {
            TextView cancelBtn = findViewById(R.id.cancel_btn);
            cancelBtn.setText(cancel);
        }

        // The listener field is read when the click happens, so setListener may be called before
        // or after configure, and a null listener still dismisses.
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

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {

        void onConfirm();

        void cancel();
    }

    /**
     * Also hides the divider line1, so no stray separator remains next to the single visible
     * button.
     */
    public void hideCancelButton() {
        findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        findViewById(R.id.line1).setVisibility(View.GONE);
    }

    public void hideConfirmButton() {
        findViewById(R.id.confirm_btn).setVisibility(View.GONE);
        findViewById(R.id.line1).setVisibility(View.GONE);
    }

    @Override
    public void show() {
        super.show();

        // Resizing happens after the base show; if the window or its attributes are null, the
        // dialog keeps the theme's sizing.
        if (getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (lp == null) {
            return;
        }

        lp.y = yOffset;
        // Full screen width with content height; with bottom gravity, lp.y lifts the window
        // yOffset pixels above the bottom edge.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);
    }
}
