package com.obvorio.realbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as Android does: the manifest's launcher activity, with the launch intent. */
    static MainActivity launch(Application app) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startsFromTheLauncher() {
        new BPMData(app).skipIntro();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch(app);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("RealBPM", ((TextView) toolbar.getChildAt(0)).getText().toString());
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.about));
        assertNotNull(menu.findItem(R.id.help));
        assertNotNull(menu.findItem(R.id.share));
        assertEquals("Start", ((Button) activity.findViewById(R.id.start_btn)).getText().toString());
        assertEquals("History", ((Button) activity.findViewById(R.id.history_btn)).getText().toString());
        assertNotNull(activity.findViewById(R.id.adView));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
