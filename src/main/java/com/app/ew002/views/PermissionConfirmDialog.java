/*
 * Presents a bottom-anchored consent prompt with a check box, bold keywords in the title and body,
 * and an agreement line holding clickable links to the user agreement and privacy statement
 * screens. initViews must run before show, because it inflates the layout and stores the views
 * that show later styles. Each toggle of the check box is saved at once through
 * TrackerPrefs.setSubmitSnAgreed. Each button passes the box's current state to the
 * PermissionListener before dismissing. show builds the styled texts each time it runs, bolding
 * keywords in place and appending the link pieces to the agreement view.
 */
package com.app.ew002.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.bluetooth.util.ByteUtil;
import app.bluetooth.util.TrackerPrefs;

import com.app.ew002.activity.StatementOfPrivacyActivity;
import com.app.ew002.activity.UserAgreementActivity;
import com.app.ew002.application.Ew002Application;
import com.huawei.cmh1c.R;

public class PermissionConfirmDialog extends Dialog {

    private PermissionListener listener;
    private int yOffset;
    private CheckBox checkBox;
    private TextView agreementText;
    private TextView contentText;
    private TextView titleText;
    private TextView confirmButton;

    public PermissionConfirmDialog(Context context) {
        this(context, R.style.dialog);
    }

    private PermissionConfirmDialog(Context context, int theme) {
        this(context, theme, Gravity.BOTTOM, 0);
    }

    private PermissionConfirmDialog(Context context, int theme, int gravity, int yOffset) {
        super(context, theme);
        // The back key cannot dismiss the prompt; only the two buttons close it.
        setCancelable(false);
        this.yOffset = yOffset;
        getWindow().setGravity(gravity);
    }

    // Makes every occurrence of keyword in text bold
    private static void highlightKeyword(TextView textView, String keyword, String text) {

        // Empty text leaves the view untouched; an empty keyword, or one that never occurs, sets
        // the text with no styling.
        if (ByteUtil.isEmpty(text)) {
            return;
        }

        if (ByteUtil.isEmpty(keyword)) {
            textView.setText(text);
            return;
        }

        SpannableStringBuilder bottomMessage = new SpannableStringBuilder(text);
        int currentIndex = text.indexOf(keyword);
        if (currentIndex < 0) {
            textView.setText(text);
            return;
        }

        // Matches are found left to right, and each search resumes after the previous match, so
        // overlaps are not double-bolded; for example, "aa" in "aaa" bolds only indexes 0 to 2,
        // and the next search from 2 returns -1, which ends the loop.
        while (currentIndex < text.length() && currentIndex >= 0) {
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            bottomMessage.setSpan(boldSpan
                    , currentIndex
                    , currentIndex + keyword.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            currentIndex = text.indexOf(keyword, currentIndex + keyword.length());
            // setText runs after each span is added; the last call leaves the view showing every
            // bolded match.
            textView.setText(bottomMessage);
        }
    }

    /**
     * Appends content to the view's existing text, with the given ClickableSpan covering all of
     * it; empty content appends nothing.
     */
    private void linkSpan(TextView textView, String content, final ClickableSpan clickableSpan) {

        if (!ByteUtil.isEmpty(content)) {
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(clickableSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A transparent highlight color hides the tint that would otherwise flash when a link
            // is pressed.
            textView.setHighlightColor(Color.TRANSPARENT);
            textView.append(spannableString);
            // Long click is turned off so pressing a link does not start text selection.
            textView.setLongClickable(false);
            // LinkMovementMethod routes taps to ClickableSpans; without it the links would not
            // respond.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    public void initViews(boolean isAgreed) {

        setContentView(R.layout.dialog_permission_confirm);

        checkBox = findViewById(R.id.checkBox);
        contentText = findViewById(R.id.content);
        titleText = findViewById(R.id.title);
        confirmButton = findViewById(R.id.confirm_btn);
        agreementText = findViewById(R.id.user_agreement);
        // The box is seeded before its listener is attached, so the initial state is not written
        // back to the preferences.
        checkBox.setChecked(isAgreed);

        agreementText.setLongClickable(false);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle, so the stored choice changes even if the user later
                // presses cancel.
                TrackerPrefs.setSubmitSnAgreed(Ew002Application.getInstance(), isChecked);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The box is read at click time, so the listener gets the final state the user
                    // chose.
                    listener.onConfirm(checkBox.isChecked());
                }
                dismiss();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(checkBox.isChecked());
                }
                dismiss();
            }
        });
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public interface PermissionListener {

        void onConfirm(boolean isChecked);

        void onCancel(boolean isChecked);
    }

    @Override
    public void show() {
        super.show();

        if (getWindow() != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (lp != null) {
                lp.y = yOffset;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                getWindow().setAttributes(lp);
            }
        }

        // The keyword is bolded in the text the layout already put in the view, which is then
        // replaced by the styled copy.
        highlightKeyword(contentText
                , getContext().getResources().getString(R.string.permission_confirm_keyword)
                , contentText.getText().toString());

        highlightKeyword(titleText
                , getContext().getResources().getString(R.string.permission_confirm_title_keyword)
                , titleText.getText().toString());

        // Three pieces are appended in order to the agreement view: the user agreement link, a
        // connecting phrase, and the privacy statement link.
        linkSpan(agreementText
                , getContext().getResources().getString(R.string.permission_confirm_user_agreement_keyword)
                , new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Context context = getContext();
                        Intent intent = new Intent(context, UserAgreementActivity.class);
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Link color and underline are applied each time the span is drawn,
                        // overriding the view's text color for this range.
                        ds.setColor(getContext().getResources().getColor(R.color.emui_hyperlink));
                        ds.setUnderlineText(true);
                    }
                });

        // The connecting phrase uses a ClickableSpan whose click does nothing, drawn gray and
        // without underline so it reads as plain text between the two links.
        linkSpan(agreementText,
                getContext().getResources().getString(R.string.permission_confirm_and_the),
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getContext().getResources().getColor(R.color.emui_color_gray_10));
                        ds.setUnderlineText(false);
                    }
                });

        // The privacy statement link opens its activity from the dialog's context, the same way as
        // the user agreement link.
        linkSpan(agreementText,
                getContext().getResources().getString(R.string.permission_confirm_statement_of_privacy),
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        Context context = getContext();
                        Intent intent = new Intent(context, StatementOfPrivacyActivity.class);
                        context.startActivity(intent);

                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getContext().getResources().getColor(R.color.emui_hyperlink));
                        ds.setUnderlineText(true);
                    }
                });
    }
}
