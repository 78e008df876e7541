/*
 * Robolectric tests of the main screen's measuring, saving, sharing and permission flow. The app
 * times beats by the wall clock, so advance moves real time and the main looper's clock on
 * together, and Heartbeat feeds ShadowAudioRecord a signal whose loudness also follows the wall
 * clock. The source must be set before launchWithMicrophone so the recording reads from it.
 * Animation frames are paused before each test and Stop is clicked after it. launch and opened are
 * shared with the other test classes.
 */
package com.obvorio.realbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * A made-up heartbeat for the microphone: each beat starts with 100 ms of a 30 Hz burst, timed
     * by the wall clock as MainActivity times beats, with near silence between.
     */
    static final class Heartbeat implements ShadowAudioRecord.AudioRecordSource {
        private final long start = System.currentTimeMillis();
        private final long period;
        /**
         * Every thread that has called read, in a concurrent set because reads come from a thread
         * other than the test's. A test clears it after a restart and expects exactly one reader
         * afterwards.
         */
        final Set<Thread> readers = ConcurrentHashMap.newKeySet();

        Heartbeat(int bpm) {
            // Whole milliseconds between beats: 75 bpm gives 60000 / 75 = 800 ms. A bpm that does
            // not divide 60000 is truncated, and 0 throws ArithmeticException.
            period = 60000 / bpm;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            readers.add(Thread.currentThread());
            // Each read takes about 1 ms of real time.
            LockSupport.parkNanos(1_000_000);
            if (Thread.currentThread().isInterrupted()) {
                // An interrupt does not end a read early: a restart's new recording is under way
                // by the time the read that was waiting returns.
                long end = System.nanoTime() + 50_000_000;
                while (System.nanoTime() < end) {
                    Thread.onSpinWait();
                }
            }
            // Loud (8000) for the first 100 ms of each period, else 40. With 800 ms, 1650 ms after
            // start gives 1650 % 800 = 50, a beat, while 1750 gives 150, silence.
            double amplitude = (System.currentTimeMillis() - start) % period < 100 ? 8000 : 40;
            for (int i = 0; i < size; i++) {
                // A 30 Hz sine at a fixed 8000 samples a second, starting from phase zero in every
                // buffer and written from offset onwards.
                data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 30 * i / 8000));
            }
            // Always reports the whole size as read, so the reader never sees a short or failed
            // read.
            return size;
        }
    }

    /** Starts the app as Android does: the manifest's launcher activity, with the launch intent. */
    static MainActivity launch(Application app) {
        // Resolving the launcher intent also checks that the manifest still makes MainActivity the
        // entry point. setup() takes it through create, start, resume and visible.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the activity that {@code from} asked for, once it is checked to be a {@code type}. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        // This pops the intent, so each started activity can be opened only once. If nothing was
        // started, the null throws at getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void launchWithMicrophone() {
        new BPMData(app).skipIntro();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = launch(app);
    }

    /** Moves the main looper's clock and the wall clock on together. */
    private static void advance(long millis) {
        // 100 ms steps: 100 ms of real sleep, then 100 ms of looper time. A call for 1000 ms takes
        // ten steps and about a second of real time. A remainder rounds up, so 150 runs two steps.
        for (long t = 0; t < millis; t += 100) {
            LockSupport.parkNanos(100_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets a frame pass, so that layout and the messages queued behind it run. */
    private static void settle() {
        // Only the looper's clock moves here, with no real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int dialogBpm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Throws if no dialog was ever shown, or if the result text is not a whole number.
        return Integer.parseInt(((TextView) dialog.findViewById(R.id.bpmres)).getText().toString());
    }

    /** Animation frames (the spinning ring) wait for the clock instead of moving it on. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopMeasuring() {
        // Ends any measuring still running. activity stays null in tests that never launched.
        if (activity != null) {
            activity.findViewById(R.id.stop).performClick();
        }
    }

    @Test
    public void startsFromTheLauncher() {
        launchWithMicrophone();
        settle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The title is expected to be the toolbar's first child.
        assertEquals("RealBPM", ((TextView) toolbar.getChildAt(0)).getText().toString());
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.about));
        assertNotNull(menu.findItem(R.id.help));
        assertNotNull(menu.findItem(R.id.share));
        assertEquals("Start", text(R.id.start_btn));
        assertEquals("History", text(R.id.history_btn));
        assertNotNull(activity.findViewById(R.id.adView));
        // With the intro skipped, launching starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOffersTheStoreLinkAsText() {
        launchWithMicrophone();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent itself in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.sharemsg)
                        + "http://play.google.com/store/apps/details?id=com.obvorio.realbpm",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void asksForTheMicrophoneAndStartsOnlyOnceGranted() {
        new BPMData(app).skipIntro();
        activity = launch(app);
        ShadowActivity shadow = shadowOf(activity);
        // Without the grant, launching asks for RECORD_AUDIO at once.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);

        click(R.id.start_btn);
        // Start while still denied asks again with a new request and leaves the screen idle: label
        // Start, Stop hidden.
        assertNotSame(asked, shadow.getLastRequestedPermission());
        assertEquals("Start", text(R.id.start_txt));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stop).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer permission requests by itself, so the grant is passed to the
        // activity by hand with the app's request code.
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_MIC,
                new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        click(R.id.start_btn);
        assertEquals("Get ready", text(R.id.start_txt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop).getVisibility());
    }

    @Test
    public void measuresTheHeartbeatThatTheMicrophoneHears() {
        Heartbeat microphone = new Heartbeat(75);
        ShadowAudioRecord.setSource(microphone);
        launchWithMicrophone();

        // Start, one second, then Start again is a restart: the count goes back to Get ready.
        // readers is cleared so only threads that read after the restart count.
        click(R.id.start_btn);
        advance(1000);
        click(R.id.start_btn);
        advance(100);
        microphone.readers.clear();
        assertEquals("Get ready", text(R.id.start_txt));
        // The countdown shows 3, 2 and 1 a second apart. One second later the measuring view
        // replaces the buttons.
        for (String count : new String[]{"3", "2", "1"}) {
            advance(1000);
            assertEquals(count, text(R.id.start_txt));
        }
        advance(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bpmLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_layout).getVisibility());
        advance(17000);
        int live = Integer.parseInt(text(R.id.peakcount));
        assertTrue("live BPM " + live, live > 70 && live < 80);
        View heart = activity.findViewById(R.id.heartbeat);
        // Waits at most ten more 100 ms steps for the heart icon to show. No result dialog may be
        // up yet.
        for (int step = 0; step < 10 && heart.getVisibility() != View.VISIBLE; step++) {
            advance(100);
        }
        assertEquals(View.VISIBLE, heart.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // Two more seconds end the measurement. The dialog's value must be near the 75 bpm source,
        // and only one thread may have read since the restart.
        advance(2000);
        int bpm = dialogBpm();
        assertTrue("BPM " + bpm, bpm > 70 && bpm < 80);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_layout).getVisibility());
        assertEquals("threads that read the microphone", 1, microphone.readers.size());
    }

    @Test
    public void stopEndsTheTestAndShowsOnlyAProducedValue() {
        ShadowAudioRecord.setSource(new Heartbeat(75));
        launchWithMicrophone();

        click(R.id.start_btn);
        advance(4000);
        // Four seconds in, the measuring view has only just appeared and bpmval is still 0.
        // Tapping it stops with no dialog.
        click(R.id.bpmLayout);
        assertEquals("Start", text(R.id.start_txt));
        assertEquals(View.GONE, activity.findViewById(R.id.bpmLayout).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        click(R.id.start_btn);
        // Waits up to 200 steps, about 20 seconds, for a first measured value so that Stop has a
        // result to show.
        for (int wait = 0; activity.bpmval == 0 && wait < 200; wait++) {
            advance(100);
        }
        click(R.id.stop);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stop).getVisibility());
        int bpm = dialogBpm();
        assertTrue("BPM " + bpm, bpm > 70 && bpm < 80);
    }

    @Test
    public void yesSavesTheResultNewestFirstAndNoDiscardsIt() {
        launchWithMicrophone();
        for (String name : new String[]{"Ann", "Bob"}) {
            // Setting bpmval skips measuring: Stop with a nonzero value opens the save dialog.
            activity.bpmval = 72;
            click(R.id.stop);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.name)).setText(name);
            dialog.findViewById(R.id.dialog_yes_btn).performClick();
            assertTrue(!dialog.isShowing());
        }
        activity.bpmval = 90;
        click(R.id.stop);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_no_btn).performClick();

        List<BPMEntry> saved = new BPMData(app).getBpms();
        assertEquals(2, saved.size());
        assertEquals("Bob", saved.get(0).getName());
        assertEquals(72, saved.get(0).getBpm());
        // Ids grow with each save, and the newest entry comes first.
        assertTrue(saved.get(0).getId() > saved.get(1).getId());
        assertTrue(saved.get(0).getDate().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void everyThirdStartGoesThroughTheInterstitialAndStartsAtOnce() {
        launchWithMicrophone();
        for (int start = 1; start <= 3; start++) {
            // There must be no log under tag TAG before the third start and one after it. Each
            // start must still reach Get ready at once.
            assertTrue(ShadowLog.getLogsForTag("TAG").isEmpty());
            click(R.id.start_btn);
            assertEquals("Get ready", text(R.id.start_txt));
            click(R.id.stop);
        }
        assertEquals(1, ShadowLog.getLogsForTag("TAG").size());
    }
}
