/*
 * Holds one history row's three text views and fills them from a BPMEntry. It remembers that entry
 * so a long press can pass it to the listener together with the pressed view.
 */
package com.obvorio.realbpm;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BPMHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
    private final TextView name;
    private final TextView bpm;
    private final TextView date;
    /**
     * Replaced on each bind, so after recycling it refers to the entry now shown.
     */
    private BPMEntry mybpm;
    private final Context context;
    private final BPMData bpmData;
    private final OnBPMClickListener listener;

    public BPMHolder(Context context, View itemView, OnBPMClickListener listener) {
        super(itemView);
        this.context=context;
        name=itemView.findViewById(R.id.name);
        bpm=itemView.findViewById(R.id.bpmres);
        date=itemView.findViewById(R.id.date);
        bpmData=new BPMData(context);
        this.listener = listener;
        itemView.setOnLongClickListener(this);
    }

    public void setBPMData(BPMEntry bpmEntry) {
        mybpm=bpmEntry;
        bpm.setText(String.valueOf(bpmEntry.getBpm()));
        date.setText(bpmEntry.getDate());
        name.setText(bpmEntry.getName());
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false tells the Android view system the long click was not consumed.
        listener.onItemLongClick(v,mybpm);
        return false;
    }
}
