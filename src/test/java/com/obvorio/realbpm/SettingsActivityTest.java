/*
 * A Robolectric test of the About screen reached from the main menu. It checks the action bar
 * title and the fixed version summary. It also checks that the licenses and credits preferences
 * each open a dialog whose WebView loads the matching bundled asset and closes on No, and that the
 * policy preference hands the privacy URL to a view intent.
 */
package com.obvorio.realbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsTheVersionOpensItsPagesAndThePolicy() throws Exception {
        new BPMData(app).skipIntro();
        MainActivity main = MainActivityTest.launch(app);
        shadowOf(main).clickMenuItem(R.id.about);
        SettingsActivity about = MainActivityTest.opened(main, SettingsActivity.class);
        // Idling lets the preference fragment attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("About", about.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                about.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Compared with a fixed 1.3, so any change to the version summary fails here.
        assertEquals("1.3", fragment.findPreference("version").getSummary().toString());

        // Each pair is a preference key and the asset file its dialog must load.
        String[][] pages = {{"licenses", "open_source_licenses.html"}, {"credits", "icons.html"}};
        for (String[] page : pages) {
            fragment.findPreference(page[0]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView web = dialog.findViewById(R.id.webview);
            assertEquals("file:///android_asset/" + page[1], shadowOf(web).getLastLoadedUrl());
            // Robolectric's WebView records the URL without loading it, so the asset is opened
            // directly. read() > 0 needs a non-empty file whose first byte is not zero.
            try (InputStream asset = app.getAssets().open(page[1])) {
                assertTrue(asset.read() > 0);
            }
            dialog.findViewById(R.id.dialog_no_btn).performClick();
            assertFalse(dialog.isShowing());
        }

        fragment.findPreference("policy").performClick();
        // The policy preference starts no dialog: it hands the URL to whatever app views it.
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app.getString(R.string.privacy_policyurl)), view.getData());
    }
}
