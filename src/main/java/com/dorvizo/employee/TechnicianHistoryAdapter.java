/*
 * Renders a JSONArray of completed technician jobs as cards built entirely in code, with no layout
 * file. type chooses the card contents: "repair", in any case, gives repair-ticket lines, and any
 * other value gives installation lines. Each bind clears the card's inner LinearLayout and fills
 * it with new TextViews made by makeText.
 */
package com.dorvizo.employee;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianHistoryAdapter extends RecyclerView.Adapter<TechnicianHistoryAdapter.Holder> {

    Context context;
    /**
     * Read live by getItemCount and onBindViewHolder, so the adapter must be notified after any
     * change to this array.
     */
    JSONArray rows;
    String type;

    public TechnicianHistoryAdapter(Context context, JSONArray rows, String type) {
        this.context = context;
        this.rows = rows;
        this.type = type;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView card = new CardView(context);
        // These sizes, along with the margins and padding below, are raw pixels, not dp, so they
        // look smaller on denser screens.
        card.setRadius(24);
        card.setCardElevation(6);
        card.setUseCompatPadding(true);
        card.setCardBackgroundColor(Color.WHITE);

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );

        lp.setMargins(0, 8, 0, 12);

        card.setLayoutParams(lp);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 20, 24, 20);
        card.addView(box);

        return new Holder(card, box);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        // Recycled holders still contain the previous row's TextViews; without this, lines would
        // pile up on reused cards.
        h.box.removeAllViews();

        // Entries that are not JSON objects are left as an empty card.
        JSONObject r = rows.optJSONObject(position);

        if (r == null) {
            return;
        }

        if ("repair".equalsIgnoreCase(type)) {
            bindRepair(h.box, r);
        } else {
            bindInstallation(h.box, r);
        }
    }

    private void bindInstallation(LinearLayout box, JSONObject r) {
        String customer = r.optString("customer_no", "-");
        String name = r.optString("full_name", "-");
        String address = r.optString("address_line", "-");
        String plan = r.optString("selected_plan_name", "-");
        // The completion time falls back to updated_at, then to "-".
        String completed = r.optString("installed_at", r.optString("updated_at", "-"));

        String nap = r.optString("nap", "-");
        String lcp = r.optString("lcp", "-");
        String port = r.optString("port", "-");

        box.addView(makeText("✔ INSTALLATION     #" + customer, 12, "#16A34A", true));
        box.addView(makeText(name, 18, "#111827", true));
        box.addView(makeText("Address: " + address, 13, "#475569", false));
        box.addView(makeText("Plan: " + plan, 14, "#111827", false));
        box.addView(makeText("NAP/LCP/Port: " + nap + " / " + lcp + " / " + port, 12, "#64748B", false));
        box.addView(makeText("Completed: " + completed, 12, "#0F766E", true));
    }

    private void bindRepair(LinearLayout box, JSONObject r) {
        String ticket = r.optString("ticket_no", "-");
        String account = r.optString("customer", "-");
        String concern = r.optString("concern", "-");
        String status = r.optString("status", "-");
        // As with installations, the resolution time falls back to updated_at, then to "-".
        String completed = r.optString("resolved_at", r.optString("updated_at", "-"));

        box.addView(makeText("✔ REPAIR     #" + ticket, 12, "#2563EB", true));
        box.addView(makeText(account, 18, "#111827", true));
        box.addView(makeText("Concern: " + concern, 14, "#111827", false));
        box.addView(makeText("Status: " + status, 12, "#64748B", false));
        box.addView(makeText("Resolved: " + completed, 12, "#0F766E", true));
    }

    @Override
    public int getItemCount() {
        return rows.length();
    }

    /**
     * Builds one line of a card. sp is a text size in scaled pixels, and color must be a string
     * that Color.parseColor accepts, such as "#16A34A", or it throws.
     */
    private TextView makeText(String s, int sp, String color, boolean bold) {
        TextView v = new TextView(context);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(Color.parseColor(color));
        v.setPadding(0, 5, 0, 5);

        if (bold) {
            v.setTypeface(null, Typeface.BOLD);
        }

        return v;
    }

    /**
     * Keeps a reference to the inner box so binding can refill it without searching the card's
     * children.
     */
    static class Holder extends RecyclerView.ViewHolder {
        LinearLayout box;

        Holder(View v, LinearLayout box) {
            super(v);
            this.box = box;
        }
    }
}
