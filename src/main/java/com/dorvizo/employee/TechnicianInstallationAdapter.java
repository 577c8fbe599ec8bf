/*
 * Renders each installation job in a JSON array as a card built entirely in code, with a vertical
 * text column and action buttons below it. The row's normalized status decides which buttons
 * appear. A pending job offers a start button that hands the customer id to the listener given to
 * the constructor. An ongoing job offers a complete button that opens the completion screen with
 * the customer's details. Every row gets a navigate button that opens turn-by-turn directions, or
 * a maps web page, at the row's coordinates.
 */
package com.dorvizo.employee;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianInstallationAdapter
        extends RecyclerView.Adapter<TechnicianInstallationAdapter.Holder> {

    /**
     * Receives the row's customer_id, which is an empty string when the row has no such key.
     */
    public interface StartListener {
        void onStartInstallation(String customerId);
    }

    Context context;
    /**
     * Held by reference and read by position on every bind and count.
     */
    JSONArray rows;
    StartListener listener;

    public TechnicianInstallationAdapter(
            Context context,
            JSONArray rows,
            StartListener listener
    ) {
        this.context  = context;
        this.rows     = rows;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {
        // Radius, elevation, margins and padding here are raw pixel values, not dp.
        CardView card = new CardView(context);

        card.setRadius(24);
        card.setCardElevation(6);
        card.setUseCompatPadding(true);
        card.setCardBackgroundColor(Color.WHITE);

        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );

        params.setMargins(0, 8, 0, 12);
        card.setLayoutParams(params);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 20, 24, 20);
        card.addView(box);

        // The holder keeps the inner column so each bind can refill it without looking it up.
        return new Holder(card, box);
    }

    @Override
    public void onBindViewHolder(
            @NonNull Holder h,
            int position
    ) {
        // A recycled holder still holds the previous row's views, so the column is cleared first
        // or the lines would stack up.
        h.box.removeAllViews();

        JSONObject row = rows.optJSONObject(position);
        // A non-object entry leaves the card empty but still counts toward the item count.
        if (row == null) return;

        String customerId =
                row.optString("customer_id", "");

        String customerNo =
                row.optString("customer_no", "-");

        String customer =
                row.optString("full_name", "-");

        String contact =
                row.optString("contact_no", "-");

        String address =
                row.optString("address_line", "-");

        String plan =
                row.optString("selected_plan_name", "-");

        // Normalizing makes " ongoing " match "ONGOING", and a missing status falls back to
        // PENDING, which shows the start button.
        String status =
                row.optString("installation_status", "PENDING")
                        .trim()
                        .toUpperCase();

        String date =
                row.optString("install_date", "-");

        String startedAt =
                row.optString("started_at", "-");

        // A JSON null counts as no location, not as the text "null".
        String latitude =
                row.isNull("latitude") ? "" : row.optString("latitude", "");

        String longitude =
                row.isNull("longitude") ? "" : row.optString("longitude", "");

        // The header reads like "● PENDING     #1024", with the customer number defaulting to "-".
        h.box.addView(makeText(
                "● " + status
                        + "     #"
                        + customerNo,
                12,
                "#2563EB",
                true
        ));

        h.box.addView(makeText(
                customer,
                18,
                "#111827",
                true
        ));

        h.box.addView(makeText(
                "Address: " + address,
                13,
                "#475569",
                false
        ));

        h.box.addView(makeText(
                "Plan: " + plan,
                14,
                "#111827",
                false
        ));

        h.box.addView(makeText(
                "Contact: "
                        + contact
                        + "     Date: "
                        + date,
                12,
                "#64748B",
                false
        ));

        // The start time is shown only while the job is in progress.
        if (status.equals("ONGOING")) {
            h.box.addView(makeText(
                    "Started: " + startedAt,
                    12,
                    "#0F766E",
                    true
            ));
        }

        // The navigate button is added before the status buttons, so it always sits first; its
        // click handler is attached further down.
        TextView btnNavigate =
                makeButton("NAVIGATE  ›", "#2563EB");

        h.box.addView(btnNavigate);

        /*
         * START BUTTON
         */
        if (status.equals("PENDING")) {

            TextView btnStart =
                    makeButton("START INSTALLATION", "#F59E0B");

            h.box.addView(btnStart);

            // The lambda captures this row's customerId, so a recycled card gets a fresh listener
            // on each bind.
            btnStart.setOnClickListener(v -> {

                if (listener != null) {
                    listener.onStartInstallation(customerId);
                }

            });
        }

        /*
         * COMPLETE BUTTON
         */
        if (status.equals("ONGOING")) {

            TextView btnComplete =
                    makeButton("COMPLETE INSTALLATION", "#16A34A");

            h.box.addView(btnComplete);

            btnComplete.setOnClickListener(v -> {

                // The completion screen receives the same values the card displays, including the
                // "-" fallbacks.
                Intent i = new Intent(
                        context,
                        TechnicianInstallationCompleteActivity.class
                );

                i.putExtra("customer_id", customerId);
                i.putExtra("customer_name", customer);
                i.putExtra("customer_address", address);
                i.putExtra("started_at", startedAt);

                context.startActivity(i);

            });
        }

        /*
         * NAVIGATE
         */
        btnNavigate.setOnClickListener(v -> {

            // Both coordinates must be non-empty; a JSON null or missing key arrives here as "",
            // and the user only sees a toast.
            if (latitude.isEmpty() || longitude.isEmpty()) {

                Toast.makeText(
                        context,
                        "Customer location not available.",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            // For latitude "14.5995" and longitude "120.9842" this builds
            // "google.navigation:q=14.5995,120.9842", which asks for driving directions.
            Uri uri = Uri.parse(
                    "google.navigation:q="
                            + latitude
                            + ","
                            + longitude
            );

            Intent mapIntent =
                    new Intent(Intent.ACTION_VIEW, uri);

            // Restricting the intent to the maps app package means it resolves only when that app
            // is installed and visible.
            mapIntent.setPackage("com.google.android.apps.maps");

            if (mapIntent.resolveActivity(
                    context.getPackageManager()
            ) != null) {

                context.startActivity(mapIntent);

            } else {

                // The fallback uses the same coordinates in the public maps search URL, so any
                // browser can open it.
                context.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                        "https://www.google.com/maps/search/?api=1&query="
                                                + latitude
                                                + ","
                                                + longitude
                                )
                        )
                );
            }

        });
    }

    @Override
    public int getItemCount() {
        // Each array slot is one card, including slots whose entries are not objects.
        return rows.length();
    }

    /**
     * Builds a full-width button from a bold white 13sp label, centered, on a solid color, with a
     * 12px gap above it.
     */
    private TextView makeButton(
            String text,
            String color
    ) {

        TextView v =
                makeText(text, 13, "#FFFFFF", true);

        v.setGravity(Gravity.CENTER);
        v.setPadding(0, 12, 0, 12);
        v.setBackgroundColor(Color.parseColor(color));

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        params.setMargins(0, 12, 0, 0);
        v.setLayoutParams(params);

        return v;
    }

    /**
     * The size is in sp, and the color must be a parseable string such as "#111827"; otherwise
     * Color.parseColor throws.
     */
    private TextView makeText(
            String text,
            int sp,
            String color,
            boolean bold
    ) {

        TextView v = new TextView(context);

        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(Color.parseColor(color));
        v.setPadding(0, 5, 0, 5);

        if (bold) {
            // A null typeface keeps the default family and only switches on bold.
            v.setTypeface(null, Typeface.BOLD);
        }

        return v;
    }

    /**
     * The item view is the card, while box is the column inside it that each bind rebuilds.
     */
    static class Holder extends RecyclerView.ViewHolder {

        LinearLayout box;

        Holder(
                @NonNull View itemView,
                LinearLayout box
        ) {
            super(itemView);
            this.box = box;
        }
    }
}
