/*
 * Asks the user to confirm, with a confirm button that stays disabled until a check box is ticked
 * and an animated GIF hint playing. The constructor builds everything through initViews, so the
 * dialog can be shown directly. Each button calls the matching OtaListener method, if one is set,
 * and then dismisses. show stretches the bottom-anchored window to full width.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.huawei.cmh1c.R;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class EnterOtaDialog extends Dialog {

    private OtaListener listener;
    private View confirmButton;
    private View cancelButton;
    private int yOffset;

    public EnterOtaDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private EnterOtaDialog(Context context, int theme) {
        this(context, theme, Gravity.BOTTOM, 0);
    }

    private EnterOtaDialog(Context context, int theme, int gravity, int yOffset) {
        super(context, theme);
        setCancelable(false);
        this.yOffset = yOffset;
        getWindow().setGravity(gravity);
        initViews();
    }

    /**
     * Public, but the constructor already calls it; calling it again re-inflates the layout and
     * replaces the stored buttons and their click handlers.
     */
    public void initViews(){
        setContentView(R.layout.dailog_enter_ota_mode);
        confirmButton = findViewById(R.id.confirm_btn);
        cancelButton = findViewById(R.id.cancel_btn);
        CheckBox checkBox = findViewById(R.id.checkBox);
        // Confirm stays disabled until the check box is ticked
        confirmButton.setEnabled(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking disables confirm again, so the button always follows the current box
                // state.
                confirmButton.setEnabled(isChecked);
            }
        });
        // The listener is read at click time, so setListener may come before or after
        // construction; with no listener the dialog still dismisses.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.cancel();
                }
                dismiss();
            }
        });
        GifImageView view = findViewById(R.id.img_click);
        GifDrawable gifDrawable = null;
        // If the GIF resource fails to load, the stack trace is printed and the image view keeps
        // what the layout gave it; the buttons still work.
        try {
            gifDrawable = new GifDrawable(getContext().getResources(), R.drawable.img_click);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (gifDrawable != null) {
            view.setImageDrawable(gifDrawable);
            // Caps playback at 1000 loops of the animation.
            gifDrawable.setLoopCount(1000);
        }

        // Starts playback explicitly when the freshly built drawable is not already running.
        if(gifDrawable != null && !gifDrawable.isRunning()){
            gifDrawable.start();
        }
    }

    public void setListener(OtaListener listener) {
        this.listener = listener;
    }

    public interface OtaListener{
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

        // Bottom gravity plus lp.y of 0 places the window against the bottom edge, full width and
        // as tall as its content.
        lp.y = yOffset;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);
    }
}
