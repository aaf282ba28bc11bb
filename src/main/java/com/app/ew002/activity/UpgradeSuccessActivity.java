/*
 * Shows that the upgrade succeeded and how long it took, as minutes and seconds. The back button
 * and the done button both close the screen.
 */
package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.huawei.cmh1c.R;

/**
 * Shown after both earbuds are upgraded, with the time the upgrade took (extra ota_time, in
 * seconds).
 */
public class UpgradeSuccessActivity extends BaseBleActivity {
    private TextView timeText;

    @Override
    protected void initView() {
        final TextView title = findViewById(R.id.title_text);
        title.setText(R.string.upgrade_success);
        timeText = findViewById(R.id.ota_time_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_success);
        // 125 s shows "02:05".
        int seconds = getIntent().getIntExtra("ota_time", 0);
        // The minutes are not capped at 59, so 3725 s shows "62:05".
        timeText.setText(getString(R.string.time_upgrade) + String.format("%02d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    protected void initData() {
        // One listener is shared by both buttons, so both do the same thing.
        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.back_btn).setOnClickListener(finishListener);
        findViewById(R.id.done_btn).setOnClickListener(finishListener);
    }
}
