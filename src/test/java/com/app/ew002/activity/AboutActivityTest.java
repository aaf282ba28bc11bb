/*
 * Checks that the About screen shows the app version and opens each legal page, and that each
 * legal page loads its bundled HTML file into its WebView.
 */
package com.app.ew002.activity;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.cmh1c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsVersionAndLinksToLegalPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line is the app_version string followed directly by "1.0.0".
        assertEquals(about.getString(R.string.app_version) + "1.0.0",
                ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        TextView links = about.findViewById(R.id.user_agreement_name);
        // The agreement text holds clickable spans; span 0 opens the user agreement and span 2 the
        // privacy statement, while span 1 is not clicked.
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        spans[0].onClick(links);
        // getNextStartedActivity removes the intent from the queue, so each check sees only the
        // activity started by the click just before it.
        assertEquals(UserAgreementActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        spans[2].onClick(links);
        assertEquals(StatementOfPrivacyActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.open_source_software_notice).performClick();
        assertEquals(OpenSourceSoftwareNotticeActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legalPagesLoadTheirBundledPages() throws Exception {
        // The two arrays are matched by index: each page class must load the file at the same
        // position.
        Class<?>[] pages = {UserAgreementActivity.class, StatementOfPrivacyActivity.class, OpenSourceSoftwareNotticeActivity.class};
        String[] files = {"user_agreement.htm", "statement_of_privacy.htm", "open_source_software_notice.htm"};
        for (int i = 0; i < pages.length; i++) {
            Activity page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class)).setup().get();
            assertEquals("file:///android_asset/html/" + files[i],
                    shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
            // Opening the asset throws if the file is not packaged, so this proves the loaded URL
            // points at a real file.
            RuntimeEnvironment.getApplication().getAssets().open("html/" + files[i]).close();
        }
    }
}
