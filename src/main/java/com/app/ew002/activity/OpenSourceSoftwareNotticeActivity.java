/*
 * Shows the open-source notice, an HTML file bundled in the app's assets, inside a WebView. It
 * reuses the user-agreement layout with only its title changed. JavaScript and geolocation are
 * off, and every link opens inside the same WebView.
 */
package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.bluetooth.util.Logger;

import com.huawei.cmh1c.R;

public class OpenSourceSoftwareNotticeActivity extends BaseBleActivity {
    private WebView webView;
    private String noticeUrl;
    @Override
    protected void initView(){
        final TextView title = findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.open_source_software_notice));
        webView = findViewById(R.id.web_view);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(getResources().getColor(R.color.tranparent));
        // Software rendering and a transparent background let the page draw over whatever lies
        // behind the view.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("OpenSourceSoftwareNotticeActivity=============onCreate");
        setContentView(R.layout.activity_user_agreement);
        noticeUrl = "file:///android_asset/html/open_source_software_notice.htm";
        // webView is not looked up here, so it must already be assigned by initView. History is
        // cleared before the first load.
        if (noticeUrl != null) {
            webView.clearHistory();
            Logger.debug("jdoe", "loadUrl = " + noticeUrl);
            webView.loadUrl(noticeUrl);
        }

    }

    @Override
    protected void initData(){
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                OpenSourceSoftwareNotticeActivity.this.finish();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // On a load error the page is stopped and the view is blanked.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                view.stopLoading();
                view.clearView();
            }

            // Returning true means the WebView does not handle the link itself; the link is loaded
            // here instead. Going to the notice page again clears history, so the history starts
            // fresh from the notice.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    Logger.debug("jdoe", "loadUrl = " + url);
                    view.loadUrl(url);
                }

                if (url != null && url.equals(noticeUrl)) {
                    webView.clearHistory();
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

    }
}
