package com.belbevel.android.payment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbevel.android.payment.model.request.UPIDTO;

import java.util.List;

/**
 * A grid cell per UPI app or handler: its icon and name; a tap reports the position.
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
        View v = LayoutInflater.from(context).inflate(id("belbevel_item_upi_app", "layout"), parent, false);
        return new Holder(v, (ImageView) v.findViewById(id("belbevel_img_app", "id")), (TextView) v.findViewById(id("belbevel_txt_app", "id")));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        UPIDTO item = items.get(position);
        holder.name.setText(item.getName());
        holder.icon.setImageDrawable(item.getDrawable());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View itemView, ImageView icon, TextView name) {
            super(itemView);
            this.icon = icon;
            this.name = name;
        }
    }
}
