/*
 * Binds a list of announcements to recycler rows that each show only a poster image, loaded with
 * Glide and center-cropped. Tapping a poster opens a dialog whose new ImageView loads the same URL
 * again, fit-centered on black. The list is held by reference and read when binding and counting,
 * so changes to it need a notify call on the adapter to appear.
 */
package com.dorvizo.employee;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.Holder> {

    Context context;
    ArrayList<AnnouncementModel> list;

    public AnnouncementAdapter(Context context, ArrayList<AnnouncementModel> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself, while the parent
        // still supplies its layout params.
        View v = LayoutInflater.from(context).inflate(R.layout.announcement_item, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {

        AnnouncementModel item = list.get(position);

        Glide.with(context)
                .load(item.imageUrl)
                .centerCrop()
                .into(h.imgPoster);

        // Tapping the poster shows it full size in a dialog
        h.imgPoster.setOnClickListener(v -> {

            ImageView img = new ImageView(context);
            img.setBackgroundColor(Color.BLACK);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Glide.with(context)
                    .load(item.imageUrl)
                    .into(img);

            new AlertDialog.Builder(context)
                    .setView(img)
                    .setPositiveButton("CLOSE", null)
                    .show();
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {

        ImageView imgPoster;

        Holder(@NonNull View itemView) {
            super(itemView);
            imgPoster = itemView.findViewById(R.id.imgPoster);
        }
    }
}
