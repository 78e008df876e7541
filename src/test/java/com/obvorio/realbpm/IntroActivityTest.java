/*
 * Robolectric tests of the intro tour, run on the AppIntro stub whose current slide is the single
 * child of the android.R.id.tabcontent frame. The first test launches with no skipIntro call, so
 * the launch itself must open the tour. It walks the three slides and checks that Done clears
 * showIntro for later launches. The second test skips the intro, reopens the tour from the help
 * menu and leaves it with Skip.
 */
package com.obvorio.realbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private IntroActivity intro;

    /** The title, image and text of the slide on show. */
    private ViewGroup slide() {
        // Idling first runs any queued main-thread work. The slide's children are its title, image
        // and description at positions 0, 1 and 2.
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.tabcontent)).getChildAt(0);
    }

    private Button button(String text) {
        // Looks among the window's touchable views for a button with this exact text and returns
        // null when none matches. Invisible or disabled buttons are not touchables.
        View root = intro.getWindow().getDecorView();
        for (View view : root.getTouchables()) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                return (Button) view;
            }
        }
        return null;
    }

    @Test
    public void firstStartShowsTheThreeSlidesAndDoneEndsTheTourForGood() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = MainActivityTest.launch(app);
        intro = MainActivityTest.opened(main, IntroActivity.class);

        String[] titles = {"How it works", "How to use", "Start a test"};
        for (int i = 0; i < titles.length; i++) {
            ViewGroup slide = slide();
            assertEquals(titles[i], ((TextView) slide.getChildAt(0)).getText().toString());
            assertNotNull(((ImageView) slide.getChildAt(1)).getDrawable());
            assertFalse(((TextView) slide.getChildAt(2)).getText().toString().isEmpty());
            // Done must exist only on the last slide (i == 2). On the first two slides the same
            // button reads Next.
            assertEquals(i == 2, button("Done") != null);
            if (i < 2) {
                button("Next").performClick();
            }
        }
        // showIntro is still true while the tour is on show, so the flag is written only when Done
        // is pressed.
        assertTrue(new BPMData(app).showIntro());
        button("Done").performClick();
        assertTrue(intro.isFinishing());
        assertFalse(new BPMData(app).showIntro());

        // A fresh launch after Done starts no activity, so the tour does not return.
        assertNull(shadowOf(MainActivityTest.launch(app)).getNextStartedActivity());
    }

    @Test
    public void skipEndsTheTourAndHelpOpensItAgain() {
        new BPMData(app).skipIntro();
        MainActivity main = MainActivityTest.launch(app);
        shadowOf(main).clickMenuItem(R.id.help);
        intro = MainActivityTest.opened(main, IntroActivity.class);

        assertEquals("How it works", ((TextView) slide().getChildAt(0)).getText().toString());
        button("Skip").performClick();
        assertTrue(intro.isFinishing());
        assertFalse(new BPMData(app).showIntro());
    }
}
