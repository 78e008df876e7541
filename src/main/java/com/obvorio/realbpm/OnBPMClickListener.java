/*
 * Callback for a long press on a saved reading, given its view and BPMEntry.
 */
package com.obvorio.realbpm;

import android.view.View;

public interface OnBPMClickListener {
    void onItemLongClick(View v, BPMEntry entry);
}
