/*
 * Robolectric tests of the history screen. Entries are written straight into BPMData, then the
 * screen is reached the way a user reaches it, through the main screen's History button. The
 * fields main and history are filled only by openFromMain, so every row helper needs it to run
 * first. The tests check list order and the delete flow against both the RecyclerView and what
 * BPMData reads back afterwards.
 */
package com.obvorio.realbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BPMHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private BPMHistory history;

    /**
     * The id comes from GetLastID before the add. The date's last digit is bpm % 10, so 72 gives
     * 10:02 and 61 gives 10:01, which lets a test tell rows apart by date.
     */
    private void save(String name, int bpm) {
        BPMData data = new BPMData(app);
        BPMEntry entry = new BPMEntry();
        entry.setId(data.GetLastID());
        entry.setBpm(bpm);
        entry.setName(name);
        entry.setDate("18/12/2026 10:0" + bpm % 10);
        data.AddnewBPM(entry);
    }

    private void openFromMain() {
        // The intro is skipped first so that launching starts nothing else, leaving History as the
        // next started activity for opened() to pop.
        new BPMData(app).skipIntro();
        main = MainActivityTest.launch(app);
        main.findViewById(R.id.history_btn).performClick();
        history = MainActivityTest.opened(main, BPMHistory.class);
        // Settling lets the list lay out, so that view holders exist for row().
        settle();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View row(int position) {
        RecyclerView list = history.findViewById(R.id.bpmlist);
        // This returns null for a row that is not laid out, so this throws unless the list has
        // settled with that row on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int rows() {
        return ((RecyclerView) history.findViewById(R.id.bpmlist)).getAdapter().getItemCount();
    }

    @Test
    public void listsSavedResultsNewestFirstAndUpReturns() {
        save("Ann", 61);
        save("Bob", 72);
        openFromMain();

        assertEquals(2, rows());
        // Bob was saved last yet sits at position 0, so the list runs newest first.
        assertEquals("Bob", text(0, R.id.name));
        assertEquals("72", text(0, R.id.bpmres));
        assertEquals("18/12/2026 10:02", text(0, R.id.date));
        assertEquals("Ann", text(1, R.id.name));

        // The up arrow arrives as android.R.id.home and must finish the screen.
        shadowOf(history).clickMenuItem(android.R.id.home);
        assertTrue(history.isFinishing());
    }

    @Test
    public void longPressAsksAndYesDeletesOnlyThatRow() {
        save("Ann", 61);
        save("Bob", 72);
        save("Cid", 83);
        openFromMain();

        // Long-pressing the middle row, Bob, opens a confirm dialog, and No must leave both the
        // list and storage as they were.
        row(1).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_no_btn).performClick();
        assertEquals(3, rows());
        assertEquals(3, new BPMData(app).getBpms().size());

        row(1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_btn).performClick();
        // Settling lets the adapter apply the removal before rows are counted.
        settle();
        assertEquals(2, rows());
        assertEquals("Cid", text(0, R.id.name));
        assertEquals("Ann", text(1, R.id.name));
        // After the delete, storage keeps the same newest-first order as the list.
        List<BPMEntry> stored = new BPMData(app).getBpms();
        assertEquals(2, stored.size());
        assertEquals("Cid", stored.get(0).getName());
        assertEquals("Ann", stored.get(1).getName());

        // A result saved afterwards on the main screen leaves the deleted entry out.
        main.bpmval = 90;
        // A nonzero bpmval makes Stop offer the save dialog. The expected three is the two kept
        // entries plus the new one.
        main.findViewById(R.id.stop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_btn).performClick();
        assertEquals(3, new BPMData(app).getBpms().size());
    }
}
