/*
 * RecyclerView adapter that binds UPIDTO items to single-TextView cells and reports taps to
 * UpiClickListener by adapter position. The list is held as given, so changes to it show only
 * after the usual notify calls.
 */
package com.belbevel.android.payment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbevel.android.payment.model.request.UPIDTO;

import java.util.List;

/**
 * A grid cell per UPI app or handler: its name with its icon above; a tap reports the position.
 */
public class UpiAppAdapter extends RecyclerView.Adapter<UpiAppAdapter.Holder> {

    public interface UpiClickListener {
        void handleUPIClick(int position);
    }

    private final Context context;
    private final List<UPIDTO> items;
    private final UpiClickListener listener;

    public UpiAppAdapter(Context context, List<UPIDTO> items, UpiClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    private int id(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be a TextView, as both the cast and Holder assume.
        return new Holder((TextView) LayoutInflater.from(context).inflate(id("belbevel_item_upi_app", "layout"), parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        UPIDTO item = items.get(position);
        holder.name.setText(item.getName());
        Drawable icon = item.getDrawable();
        if (icon != null) {
            // setCompoundDrawables draws nothing without bounds, so each icon is fixed at 96 by 96
            // pixels; a null icon leaves the cell with text only.
            icon.setBounds(0, 0, 96, 96);
        }
        holder.name.setCompoundDrawables(null, icon, null, null);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so a moved cell reports its current place. A
                // tap is ignored when the position is NO_POSITION, as for a cell being removed, or
                // when the listener is null.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.handleUPIClick(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The cell itself is the TextView, so name and itemView are the same view.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(TextView itemView) {
            super(itemView);
            this.name = itemView;
        }
    }
}
