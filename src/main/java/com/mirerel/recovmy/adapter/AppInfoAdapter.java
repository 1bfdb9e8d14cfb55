package com.mirerel.recovmy.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirerel.recoverpics.R;
import com.mirerel.recovmy.HomeActivity;
import com.mirerel.recovmy.TvActivity;
import com.mirerel.recovmy.model.FileEntry;

import java.util.ArrayList;

public class AppInfoAdapter extends RecyclerView.Adapter<AppInfoAdapter.AppViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<FileEntry> items;
    private Activity activity;

    public AppInfoAdapter(Activity ctx, ArrayList<FileEntry> items) {
        inflater = LayoutInflater.from(ctx);
        this.items= items;
        this.activity= ctx;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        final FileEntry info= items.get(position);
        // getType is used directly as a drawable resource id.
        holder.icon.setImageResource(info.getType());
        holder.name.setText(info.getLabel());

        // The listener captures info for this bind, and a recycled holder gets a new listener on
        // its next bind, so the URI matches the row being shown.
        holder.installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="+ info.getValue()));

                // With any other activity type the click does nothing.
                if(activity instanceof HomeActivity)
                    activity.startActivity(intent);
                else if(activity instanceof  TvActivity)
                    activity.startActivity(intent);
            }
        });

        // Tapping anywhere on the row opens the same listing as the install button.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="+ info.getValue()));

                if(activity instanceof HomeActivity)
                    activity.startActivity(intent);
                else if(activity instanceof  TvActivity)
                    activity.startActivity(intent);
            }
        });
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.app_info_item,parent,false);
        AppViewHolder holder= new AppViewHolder(view);

        return holder;
    }

    class AppViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView name;
        private Button installButton;
        private LinearLayout itemLayout;

        private AppViewHolder(View itemView) {
            super(itemView);
            icon= itemView.findViewById(R.id.appIcon);
            name= itemView.findViewById(R.id.appName);
            installButton= itemView.findViewById(R.id.btInstall);
            itemLayout= itemView.findViewById(R.id.itemLayout);
        }
    }
}
