/*
 * Shows the saved BPM history in a RecyclerView with an Up button, and lets the user delete an
 * entry by long-pressing it and confirming in a dialog. The activity, its adapter and its BPMData
 * share one list object. BPMData.Delete removes the entry from that list and saves it, and the
 * adapter is then told which position went away.
 */
package com.obvorio.realbpm;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

public class BPMHistory extends AppCompatActivity implements OnBPMClickListener {
    RecyclerView bpmlist;
    List<BPMEntry> bpms;
    BPMData bpmData;
    BPMAdapter bpmAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpmhistory);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.history);
        bpmlist =findViewById(R.id.bpmlist);
        bpmData=new BPMData(this);
        bpmlist.setLayoutManager(new LinearLayoutManager(this));
        RefreshList();
    }

    private void RefreshList()
    {
        // The adapter gets BPMData's own list rather than a copy, which is what lets Delete's
        // removal show after notifyItemRemoved.
        bpms=bpmData.getBpms();
        bpmAdapter=new BPMAdapter(this,R.layout.bpm_item,bpms,this);
        bpmlist.setAdapter(bpmAdapter);
        bpmAdapter.notifyDataSetChanged();

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up acts as Back, returning to whichever screen opened the history.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemLongClick(View v,BPMEntry entry) {
        ShowDeleteDialog(entry);
    }

    /**
     * Builds a confirm dialog with no title and a transparent window background, so only the
     * delete_dialog layout's own drawing is visible. Touches outside do not close it. The yes
     * button deletes and the no button cancels.
     */
    private void ShowDeleteDialog(final BPMEntry bpmEntry) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_dialog);
        dialog.setCanceledOnTouchOutside(false);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Button yesBtn = dialog.findViewById(R.id.dialog_yes_btn);
        Button noBtn = dialog.findViewById(R.id.dialog_no_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete returns the index the entry had before removal, which is the position the
                // adapter must animate away.
                int deleteditem=bpmData.Delete(bpmEntry.getId());
                bpmAdapter.notifyItemRemoved(deleteditem);
                dialog.dismiss();
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // WRAP_CONTENT sizes the window to the dialog layout rather than to the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}
