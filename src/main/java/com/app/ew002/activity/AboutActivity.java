/*
 * Shows the app version and a line of legal links. initData appends three clickable spans to one
 * TextView: the user agreement, the connective word and the privacy statement. The two links each
 * open their own screen and the connective word does nothing when tapped. A separate row opens the
 * open-source notice. Because setClickableSpan appends rather than replaces, the text reads in the
 * order of those calls, and each span's updateDrawState sets its color from resources with the
 * underline turned off.
 */
package com.app.ew002.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.bluetooth.util.ByteUtil;
import app.bluetooth.util.Logger;

import com.huawei.cmh1c.R;

public class AboutActivity extends BaseBleActivity {
    private TextView userAgreementName;

    /**
     * Reads versionName from this package's PackageInfo. Any exception is printed and the empty
     * starting value is returned, so the version line then shows only its label.
     */
    private String getVersionName() {
        String versionName = "";
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        }catch(Exception e){
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Wraps the whole text in one span and appends it after whatever the view already holds, so
     * repeated calls build the sentence piece by piece. Empty text is skipped entirely, leaving
     * the view unchanged, including its movement method.
     */
    private void setClickableSpan(TextView view, String text, ClickableSpan clickableSpan) {
        if (!ByteUtil.isEmpty(text)) {
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(clickableSpan, 0, text.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            // remove background color
            view.setHighlightColor(Color.TRANSPARENT);

            view.append(spannableString);

            // remove long click action for copying text
            view.setLongClickable(false);

            // inform widget it is clickable
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected void initView() {
        TextView versionTextView = findViewById(R.id.version_text);
        // The label string and the version name are joined directly, with no separator added here.
        versionTextView.setText(getResources().getString(R.string.app_version)+getVersionName());
        // Kept in a field because initData appends its spans to this view, so it must be assigned
        // before initData runs.
        userAgreementName = findViewById(R.id.user_agreement_name);


        userAgreementName.setLongClickable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("AboutActivity=============onCreate");
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void onDestroy() {
        Logger.info("AboutActivity=============onDestroy");
        super.onDestroy();
    }

    @Override
    protected void initData() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // jump to user agreement
                final Intent intent = new Intent(AboutActivity.this,
                        UserAgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the default link styling first; the color and underline are then
                // overridden.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.emui_hyperlink));
                ds.setUnderlineText(false);
            }
        };
        setClickableSpan(userAgreementName, getResources().getString(R.string.permission_confirm_user_agreement_keyword), userAgreementSpan);

        // The connective text is also a span so it can be drawn gray and without underline in the
        // same way as the links; tapping it does nothing.
        ClickableSpan andSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.emui_color_gray_7));
                ds.setUnderlineText(false);
            }
        };
        setClickableSpan(userAgreementName, getResources().getString(R.string.and), andSpan);

        ClickableSpan privacyStatementSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // jump to statement of privacy
                final Intent intent = new Intent(AboutActivity.this,
                        StatementOfPrivacyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.emui_hyperlink));
                ds.setUnderlineText(false);
            }
        };
        setClickableSpan(userAgreementName, getResources().getString(R.string.permission_confirm_statement_of_privacy), privacyStatementSpan);

        // The open-source notice is a separate view with a plain click listener, not a span in the
        // legal line.
        findViewById(R.id.open_source_software_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // jump to open source software notice
                final Intent intent = new Intent(AboutActivity.this,
                        OpenSourceSoftwareNotticeActivity.class);
                startActivity(intent);
            }
        });
    }
}
