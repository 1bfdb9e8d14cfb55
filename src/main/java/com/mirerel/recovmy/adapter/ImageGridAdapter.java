/*
 * Displays gallery images as a grid with size labels and a multi-select mode that a long press
 * turns on. Each ScanStatus carries the path Glide loads, the byte size shown through formatSize,
 * and a selected flag that the adapter, its holders and selectAll all read and write. In selection
 * mode taps toggle flags, and deselecting the last item turns the mode off and swaps the
 * GalleryActivity toolbars back. Outside selection mode a tap opens the image in another app
 * through a FileProvider URI. After each change the select-all checkbox text is rewritten with the
 * selected count and total size.
 */
package com.mirerel.recovmy.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mirerel.recoverpics.R;
import com.mirerel.recovmy.GalleryActivity;
import com.mirerel.recovmy.model.ScanStatus;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Grid of the gallery's image files, each ScanStatus holding its path, size and selection. The
 * activity must be a GalleryActivity, since the toolbars and select-all checkbox are reached
 * through that cast.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {
    /**
     * The list passed in is held as is, so selection flags are written into the caller's
     * ScanStatus objects.
     */
    public ArrayList<ScanStatus> items;
    /**
     * While true, every row shows its select icon and taps toggle selection instead of opening the
     * image.
     */
    public boolean selectionMode= false;
    private Activity activity;

    public ImageGridAdapter(ArrayList<ScanStatus> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * Adds up byte sizes for the total shown next to the selected count.
     */
    private long sumSizes(ArrayList<ScanStatus> items){
        long sum = 0;
        for(int i = 0; i < items.size(); i++){
            sum += items.get(i).getSize();
        }

        return sum;
    }

    /**
     * Picks the largest power of 1024 not above v and scales to it with at most one decimal: 1536
     * gives digitGroups 1 and 1536/1024, so "1.5 kB"; 500 gives "500 B"; anything below 1 gives
     * "0".
     */
    private static String formatSize(long v) {
        if (v < 1) return "0";

        final String[] units= new String[]{"B", "kB", "MB", "GB", "TB"};

        int digitGroups = (int) (Math.log10(v) / Math.log10(1024));

        return new DecimalFormat("#,##0.#")
                .format(v / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    /**
     * true enters selection mode: the selection toolbar replaces the main one as support action
     * bar, with an empty title and select-all unchecked. false restores the main toolbar and its
     * up arrow, so setSupportActionBar must run first for getSupportActionBar to return that bar.
     */
    private void updateToolbars(boolean action){
        if(action){ // Show selection bar
            ((GalleryActivity) activity).toolbar.setVisibility(View.GONE);
            ((GalleryActivity) activity).selectionToolbar.setVisibility(View.VISIBLE);
            ((GalleryActivity) activity).selectionToolbar.setTitle("");
            ((GalleryActivity) activity).setSupportActionBar(((GalleryActivity) activity).selectionToolbar);
            ((GalleryActivity) activity).selectAllCheckBox.setChecked(false);
        }
        else{
            ((GalleryActivity) activity).toolbar.setVisibility(View.VISIBLE);
            ((GalleryActivity) activity).selectionToolbar.setVisibility(View.GONE);
            ((GalleryActivity) activity).setSupportActionBar(((GalleryActivity) activity).toolbar);
            ((GalleryActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here; the other methods iterate items directly and expect it
        // to be non-null.
        if(items==null)return 0;
        else return items.size();
    }

    /**
     * Returns the MIME type for the URL's extension; opus is mapped by hand, and null comes back
     * when the platform map has no entry.
     */
    public String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null) {
            // opus check
            if(extension.equals("opus"))
                mimeType= "audio/opus";
            else mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // Leaving selection mode rebinds every row, so flags still set are cleared here and no
        // overlay survives outside the mode; this scans the whole list on each bind.
        if(!selectionMode && getSelectedItems().size() > 0){ // clear stale selection
            for(int i = 0 ; i < items.size() ; i++){
                if(items.get(i).isSelected()){
                    items.get(i).setSelected(false);
                }
            }
        }

        holder.sizeInfo.setVisibility(View.VISIBLE);
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(activity)
                .load(items.get(position).getPath())
                .into(holder.thumbnail);
        holder.sizeInfo.setText(formatSize(items.get(position).getSize()));

        // selection overlay
        holder.selectedOverlay.setVisibility(items.get(position).isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.selectIcon.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
        // The icon shows on every row in selection mode, and its drawable follows the flag whether
        // or not it is visible.
        holder.selectIcon.setBackgroundResource(items.get(position).isSelected() ? R.drawable.centered_checkbox : R.drawable.centered_unchecked);
    }

    /**
     * Replaces the list without notifying; call refreshItems afterwards so the grid rebinds.
     */
    public void setItems(ArrayList<ScanStatus> items) {
        this.items = items;
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.img_grid_item,parent,false);
        return new ImageViewHolder(view);
    }

    /**
     * Sets every flag to the given value, rewrites the checkbox label from the new selection and
     * rebinds all rows so overlays and icons follow; selectionMode is left unchanged.
     */
    public void selectAll(boolean all){
        for(int i = 0; i < items.size() ; i ++){
            items.get(i).setSelected(all);
        }
        ((GalleryActivity) activity).selectAllCheckBox.setText(String.format(activity.getResources().getString(R.string.nb_selection_infos),
                getSelectedItems().size(),
                formatSize(sumSizes(getSelectedItems()))));

        notifyDataSetChanged();
    }

    /**
     * Builds a new list in grid order on each call, and an event handler here calls it several
     * times.
     */
    public ArrayList<ScanStatus> getSelectedItems(){
        ArrayList<ScanStatus> selectedItems = new ArrayList<>();
        for(int i = 0; i < items.size(); i++){
            if(items.get(i).isSelected())
                selectedItems.add(items.get(i));
        }

        return selectedItems;
    }

    /**
     * Clicks and long presses arrive on the container, and the holder turns them into changes to
     * the item at its adapter position.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        LinearLayout parentLayout, selectedOverlay, selectIcon;
        ImageView thumbnail;
        TextView sizeInfo;
        ConstraintLayout container;

        public ImageViewHolder(View itemView) {
            super(itemView);
            container= itemView.findViewById(R.id.llActItem);
            container.setOnClickListener(this);
            container.setOnLongClickListener(this);
            parentLayout = itemView.findViewById(R.id.parentItem);
            sizeInfo= itemView.findViewById(R.id.sizeInfos);
            thumbnail = itemView.findViewById(R.id.imgFile);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            selectIcon = itemView.findViewById(R.id.select_icon);
        }

        @Override
        public void onClick(View v) {
            int pos= getAdapterPosition();
            // The holder may be unbound or its row removed, leaving no item to act on.
            if(pos== RecyclerView.NO_POSITION)return;
            if(selectionMode){
                // The icon and overlay are set from the old flag, inverted, before the flag flips,
                // so they already show the new state.
                selectIcon.setBackgroundResource(items.get(pos).isSelected() ?
                        R.drawable.centered_unchecked : R.drawable.centered_checkbox);
                selectedOverlay.setVisibility(items.get(pos).isSelected() ? View.INVISIBLE : View.VISIBLE);
                items.get(pos).setSelected(!items.get(pos).isSelected());
            } else {
                // find mime type to launch an intent to show the image
                try {
                    String mime = getMimeType(items.get(pos).getPath());
                    Uri uri;
                    Intent intent= new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The stored path may hold %20 for spaces, which is turned back into a file
                    // path; FileProvider throws IllegalArgumentException for a file outside the
                    // provider's configured paths, and the catch below receives it.
                    uri = FileProvider.getUriForFile(activity,
                            "com.mirerel.recoverpics.provider",
                            new File(items.get(pos).getPath().replace("%20", " ")));

                    Log.v("kml_uri", uri + " >> " + mime + " >> " + items.get(pos).getPath());
                    intent.setDataAndType(uri, mime);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Log.v("kml_uriii", Uri.parse("file://" + items.get(pos).getPath().replace(" ", "%20")) + " -- " + mime);
                    activity.startActivity(intent);

                } catch (Exception ex) {
                    // Failures, such as no app handling the type, are only logged, and the tap has
                    // no visible effect.
                    Log.v("kml_uri", ex.getMessage() + "");
                }
            }

            // Deselecting the last item leaves selection mode: the rebind hides every select icon
            // and the main toolbar returns.
            if(getSelectedItems().size() == 0 && selectionMode) {
                selectionMode = false;
                notifyDataSetChanged();
                updateToolbars(selectionMode);
            }

            // update select all checkbox
            ((GalleryActivity) activity).selectAllCheckBox.setText(String.format(activity.getResources().getString(R.string.nb_selection_infos),
                    getSelectedItems().size(),
                    formatSize(sumSizes(getSelectedItems()))));
        }

        @Override
        public boolean onLongClick(View v) {
            int pos= getAdapterPosition();
            // A long press can arrive while the item is removed or rebound, so it is ignored.
            if(pos== RecyclerView.NO_POSITION)return true;

            selectedOverlay.setVisibility(View.VISIBLE);
            items.get(pos).setSelected(true);

            // update data
            selectionMode = getSelectedItems().size() > 0;
            // selectionMode is true at this point because the pressed item was just selected;
            // rebinding shows the select icon on every row.
            notifyDataSetChanged();

            updateToolbars(selectionMode);

            // update select all checkbox
            ((GalleryActivity) activity).selectAllCheckBox.setText(String.format(activity.getResources().getString(R.string.nb_selection_infos),
                    getSelectedItems().size(),
                    formatSize(sumSizes(getSelectedItems()))));

            // Returning true consumes the long press so no click follows it.
            return true;
        }
    }
}
