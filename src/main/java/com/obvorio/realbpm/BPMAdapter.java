/*
 * Binds a list of BPMEntry records to RecyclerView rows: each row is inflated from the given
 * layout, wrapped in a BPMHolder that forwards long presses to the listener, and filled from the
 * entry at its position. The list is kept by reference, so removals made elsewhere appear once the
 * adapter is notified.
 */
package com.obvorio.realbpm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class BPMAdapter extends RecyclerView.Adapter<BPMHolder> {
    private final Context context;
    private final List<BPMEntry> bpms;
    private final int itemResource;
    private final OnBPMClickListener listener;

    public BPMAdapter(Context context, int itemResource, List<BPMEntry> bpms, OnBPMClickListener listener) {
        this.bpms = bpms;
        this.context = context;
        this.itemResource = itemResource;
        this.listener = listener;
    }

    @Override
    public BPMHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(this.itemResource, parent, false);
        return new BPMHolder(this.context, view, listener);
    }

    @Override
    public void onBindViewHolder(BPMHolder holder, int position) {
        holder.setBPMData(this.bpms.get(position));
    }

    @Override
    public int getItemCount() {
        return this.bpms.size();
    }
}
