/*
 * Shows on which earbud the voice assistant is set, taken from an intent extra, with a back button
 * that closes the screen.
 */
package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.huawei.cmh1c.R;

/**
 * Shows on which earbud the voice assistant is, from the extra LeftVoiceAssistant.
 */
public class SettingActivity extends BaseBleActivity {
    private TextView sideText;

    @Override
    protected void initView() {
        final TextView title = findViewById(R.id.title_text);
        title.setText(R.string.settings);
        sideText = findViewById(R.id.voice_assistant_side);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // A missing extra counts as the left side.
        boolean left = getIntent().getBooleanExtra("LeftVoiceAssistant", true);
        sideText.setText(left ? R.string.voice_assistant_left : R.string.voice_assistant_right);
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
