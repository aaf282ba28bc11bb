/*
 * Shows a page bundled in the app's assets in a WebView, with a title and a back button.
 * Subclasses change the screen through getTitleId and getPageUrl.
 */
package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.cmh1c.R;

/**
 * Shows the bundled user agreement page; StatementOfPrivacyActivity shows its own page the same
 * way.
 */
public class UserAgreementActivity extends BaseBleActivity {
    private WebView webView;

    /**
     * Package-private hook; StatementOfPrivacyActivity overrides it and getPageUrl.
     */
    int getTitleId() {
        return R.string.user_agreement;
    }

    String getPageUrl() {
        return "file:///android_asset/html/user_agreement.htm";
    }

    @Override
    protected void initView() {
        final TextView title = findViewById(R.id.title_text);
        title.setText(getTitleId());
        webView = findViewById(R.id.web_view);
        // The page is a static bundled asset.
        webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        // The URL comes from the overridable hook, so a subclass's page is loaded here.
        webView.loadUrl(getPageUrl());
    }

    @Override
    protected void initData() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
