/*
 * Shows the privacy statement by giving the inherited agreement screen a different title and a
 * different bundled page.
 */
package com.app.ew002.activity;

import com.huawei.cmh1c.R;

public class StatementOfPrivacyActivity extends UserAgreementActivity {

    @Override
    int getTitleId() {
        return R.string.statement_of_privacy;
    }

    @Override
    String getPageUrl() {
        return "file:///android_asset/html/statement_of_privacy.htm";
    }
}
