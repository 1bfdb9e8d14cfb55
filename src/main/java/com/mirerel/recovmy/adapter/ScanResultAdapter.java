/*
 * Shows scan results as cards, each with a thumbnail that Glide loads from the item's path and a
 * checkbox bound to the item's selected flag. Tapping a card flips the checkbox, and the checkbox
 * listener stores the new state in the item, so the flag is written in one place. getCheckedItems
 * collects the selected items in list order, and uncheckAll clears every flag.
 */
package com.mirerel.recovmy.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mirerel.recoverpics.R;
import com.mirerel.recovmy.model.SelectableItem;

import java.util.ArrayList;

public class ScanResultAdapter extends RecyclerView.Adapter<ScanResultAdapter.ScanViewHolder> {

    private LayoutInflater inflater;
    /**
     * Held as passed in, so selection is recorded in the caller's SelectableItem objects.
     */
    private ArrayList<SelectableItem> items;
    private Context context;

    public ScanResultAdapter(Context ctx, ArrayList<SelectableItem> items) {
        inflater = LayoutInflater.from(ctx);
        this.items= items;
        this.context= ctx;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ScanViewHolder holder, int position) {
        try {
            // Any exception from starting the load is logged and binding goes on, so the checkbox
            // is still set.
            Glide.with(context).load(items.get(position).getPath()).into(holder.thumbnail);
        }catch(Exception ex){Log.v("kml_scan_adapter", "Exception: "+ ex.getMessage());}

        // The recycled holder's listener is replaced before setChecked below. That call therefore
        // only writes back the value it just read, or is ignored while the row's position is not
        // known yet.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read when the event fires, not captured at bind time, so a
                // recycled or moved holder updates the right item.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                items.get(pos).setSelected(isChecked);
            }
        });
        holder.checkBox.setChecked(items.get(position).isSelected());
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the box to the inverse of the stored flag; the listener above then writes
                // that value back into the item.
                holder.checkBox.setChecked(!items.get(holder.getAdapterPosition()).isSelected());
            }
        });
    }

    @Override
    public ScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.scan_result_item,parent,false);
        ScanViewHolder holder= new ScanViewHolder(view);

        return holder;
    }

    public ArrayList<SelectableItem> getCheckedItems(){
        ArrayList<SelectableItem> checkedItems= new ArrayList<>();

        for(int i= 0; i < items.size(); i++){
            if(items.get(i).isSelected())
                checkedItems.add(items.get(i));
        }

        return checkedItems;
    }

    /**
     * Only the flags change; checkboxes already on screen keep their state until their rows are
     * rebound.
     */
    public void uncheckAll(){
        for(int i= 0; i < items.size(); i++){
            items.get(i).setSelected(false);
        }
    }

    public class ScanViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private CheckBox checkBox;
        private CardView card;

        private ScanViewHolder(View itemView) {
            super(itemView);
            thumbnail= itemView.findViewById(R.id.imgItem);
            checkBox= itemView.findViewById(R.id.checkItem);
            card= itemView.findViewById(R.id.cardItem);
        }
    }
}
