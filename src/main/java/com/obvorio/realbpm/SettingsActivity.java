/*
 * Shows the about screen. The activity hosts a preference fragment built from root_preferences,
 * and any menu item returns to the previous screen. The fragment fills in the version summary and
 * opens the bundled license and icon-credit pages in a WebView dialog. It also hands the privacy
 * policy address from string resources to the system for viewing.
 */
package com.obvorio.realbpm;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // replace puts a new fragment into the settings container each time the activity is
        // created.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow, which onOptionsItemSelected handles as back.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.aboutscreen);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, is treated as back.
        super.onBackPressed();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);


            // Each lookup is null-checked, so a key absent from the XML just gets no summary or
            // listener.
            Preference version = getPreferenceManager().findPreference("version");
            if (version != null) {
                version.setSummary("1.3");
            }

            Preference licences = getPreferenceManager().findPreference("licenses");
            if (licences != null) {
                licences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        ShowWebDialog("file:///android_asset/open_source_licenses.html");
                        return false;
                    }
                });
            }

            Preference credits = getPreferenceManager().findPreference("credits");
            if (credits != null) {
                credits.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        ShowWebDialog("file:///android_asset/icons.html");
                        return false;
                    }
                });
            }

            Preference policy = getPreferenceManager().findPreference("policy");
            if (policy != null) {
                policy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // ACTION_VIEW lets the system choose an app to open the policy address.
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.privacy_policyurl)));
                        startActivity(i);

                        return false;
                    }
                });
            }

        }

        /**
         * Builds a title-less dialog around a WebView for a page URL; it is shown only when the
         * layout provides the WebView.
         */
        private void ShowWebDialog(String url) {

            final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.about_app);
            dialog.setCanceledOnTouchOutside(false);

            // A transparent window background lets the layout's own shape and margins show.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final Button dialogNoButton = dialog.findViewById(R.id.dialog_no_btn);

            final WebView view = dialog.findViewById(R.id.webview);

            if (view != null) {
                view.loadUrl(url);

                // The close button cancels the dialog; tapping outside does not, because of
                // setCanceledOnTouchOutside(false).
                dialogNoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                // Wrap-content size lets the dialog take its size from the layout.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.show();
            }
        }

    }
}
