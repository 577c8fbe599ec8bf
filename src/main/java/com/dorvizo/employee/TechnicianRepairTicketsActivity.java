/*
 * Shows a technician's repair tickets from the server and lets them filter by status, start
 * pending repairs, open the completion screen for ongoing ones and get directions to the customer.
 * onCreate reads the saved session token, then loadTickets fetches the list into allTickets.
 * applyFilter turns that cached list into a filtered array and a fresh TicketAdapter, which builds
 * each card's views in code. The loading and starting flags are shared by every request path, so
 * only one request runs at a time and Back is ignored meanwhile. activeFilter survives reloads,
 * which happen after a successful start and on every resume but the first.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TechnicianRepairTicketsActivity extends AppCompatActivity {

    private RecyclerView rvTickets;
    private TextView txtTickets;
    private ImageView btnBack;

    private TextView filterAll;
    private TextView filterPending;
    private TextView filterOngoing;
    private TextView filterCompleted;

    private MobileApi mobileApi;
    private Call<ResponseBody> ticketsCall;
    private Call<ResponseBody> acceptTicketCall;

    private String token = "";
    /**
     * Holds an uppercased filter key, set only by applyFilter; the chips pass "ALL", "PENDING",
     * "ON GOING" or "DONE", and reloads reapply it so a refreshed list keeps the chosen filter.
     */
    private String activeFilter = "ALL";
    /**
     * True while the list request is in flight; starting is true while a start-repair request is.
     * Each guard checks both flags, so a load and a start never overlap.
     */
    private boolean loading = false;
    private boolean starting = false;
    private boolean firstResume = true;

    /**
     * Last full list from the server; filtering reads only from this cache, so changing chips
     * costs no request. Each response replaces it, and an unsuccessful or unparsable response
     * resets it to empty.
     */
    private JSONArray allTickets = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technician_repair_tickets);

        SharedPreferences sp = getSharedPreferences("employee_app", MODE_PRIVATE);
        // An absent key returns the "" default, so the check below catches a never-saved token as
        // well as a blank one.
        token = sp.getString("token", "");

        if (token == null || token.trim().isEmpty()) {
            Toast.makeText(this, "Employee session expired.", Toast.LENGTH_LONG).show();
            // Returning here keeps the screen from binding views or sending a request with no
            // token.
            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupRecycler();
        setupClicks();
        // Initial load; onResume skips its first call, so this load is not repeated right away.
        loadTickets();
    }

    private void bindViews() {
        rvTickets = findViewById(R.id.rvTickets);
        txtTickets = findViewById(R.id.txtTickets);
        btnBack = findViewById(R.id.btnBack);

        filterAll = findViewById(R.id.filterAll);
        filterPending = findViewById(R.id.filterPending);
        filterOngoing = findViewById(R.id.filterOngoing);
        filterCompleted = findViewById(R.id.filterCompleted);
    }

    private void setupRecycler() {
        rvTickets.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> {
            // Leaving mid-request is blocked; onDestroy would cancel the call and the result would
            // be lost.
            if (loading || starting) return;
            finish();
        });

        filterAll.setOnClickListener(v -> applyFilter("ALL"));
        filterPending.setOnClickListener(v -> applyFilter("PENDING"));
        // The key has a space; applyFilter also accepts server statuses written with an
        // underscore.
        filterOngoing.setOnClickListener(v -> applyFilter("ON GOING"));
        filterCompleted.setOnClickListener(v -> applyFilter("DONE"));
    }

    private void loadTickets() {
        if (loading || starting) return;

        loading = true;
        showLoadingState("Loading tickets...");

        // A superseded call is canceled, so its late callback fails canHandle and cannot overwrite
        // the newer result.
        cancelCall(ticketsCall);
        ticketsCall = mobileApi.getTechnicianRepairTickets(bearerToken());

        ticketsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // The flag is cleared only after canHandle passes, so a canceled call cannot reset
                // it for a newer request.
                if (!canHandle(call)) return;
                loading = false;

                try {
                    // A 401 is handled before parsing, because the error body may not be JSON.
                    if (response.code() == 401) {
                        Toast.makeText(
                                TechnicianRepairTicketsActivity.this,
                                "Session expired. Please login again.",
                                Toast.LENGTH_LONG
                        ).show();
                        finish();
                        return;
                    }

                    // Error bodies of non-2xx replies are parsed too, so a server message with
                    // success false reaches the empty state below.
                    JSONObject json = new JSONObject(getResponseText(response));

                    if (!json.optBoolean("success", false)) {
                        allTickets = new JSONArray();
                        showEmptyState(json.optString("message", "Failed to load tickets."));
                        return;
                    }

                    // The list is accepted under either "tickets" or "data"; if neither is an
                    // array the cache becomes empty.
                    JSONArray tickets = json.optJSONArray("tickets");
                    if (tickets == null) {
                        tickets = json.optJSONArray("data");
                    }

                    allTickets = tickets == null ? new JSONArray() : tickets;
                    // Reapplying the current filter also installs the adapter and restyles the
                    // chips.
                    applyFilter(activeFilter);

                } catch (Exception e) {
                    // Catches JSON parse errors and IOExceptions from reading the body alike.
                    allTickets = new JSONArray();
                    showEmptyState("Invalid ticket response.");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (!canHandle(call)) return;
                loading = false;
                // The cache is left as it was, but the list view is cleared until the next load.
                showEmptyState("Ticket error: " + safeMessage(t));
            }
        });
    }

    private void applyFilter(String filter) {
        // Null falls back to "ALL"; other input is trimmed and uppercased, so " done" becomes
        // "DONE".
        activeFilter = filter == null ? "ALL" : filter.trim().toUpperCase();
        JSONArray filtered = new JSONArray();

        for (int i = 0; i < allTickets.length(); i++) {
            JSONObject item = allTickets.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (item == null) continue;

            // A missing status becomes "", which only the All filter matches.
            String status = item.optString("status", "")
                    .trim()
                    .toUpperCase();

            // "DONE" also covers tickets the server reports as RESOLVED
            boolean match =
                    activeFilter.equals("ALL")
                            || status.equals(activeFilter)
                            || status.replace("_", " ").equals(activeFilter)
                            || (activeFilter.equals("DONE") && status.equals("RESOLVED"));

            // For example, a status of "on_going" uppercases to "ON_GOING", and its form with
            // spaces, "ON GOING", matches the Ongoing chip.
            if (match) filtered.put(item);
        }

        // The adapter is still set below, with an empty array, replacing the null adapter that
        // showEmptyState left.
        if (filtered.length() == 0) {
            showEmptyState("No tickets found.");
        } else {
            txtTickets.setVisibility(View.GONE);
        }

        // Each filter change builds a new adapter over a new array, so no earlier adapter keeps
        // seeing changes.
        rvTickets.setAdapter(new TicketAdapter(filtered));
        updateFilterStyle();
    }

    private void startRepair(String ticketId) {
        if (loading || starting) return;

        // A blank id is rejected before the flag is set, so the screen never stays in the starting
        // state for it.
        if (ticketId == null || ticketId.trim().isEmpty()) {
            Toast.makeText(this, "Ticket ID is missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        starting = true;
        // Clearing the list here also removes the card buttons, so the same ticket cannot be
        // started twice during the request.
        showLoadingState("Starting repair...");

        cancelCall(acceptTicketCall);
        acceptTicketCall = mobileApi.acceptTechnicianRepairTicket(bearerToken(), ticketId.trim());

        acceptTicketCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (!canHandle(call)) return;
                starting = false;

                try {
                    JSONObject json = new JSONObject(getResponseText(response));
                    // A server message wins; otherwise the text depends on the success flag.
                    String message = json.optString(
                            "message",
                            json.optBoolean("success", false) ? "Repair started." : "Unable to start repair."
                    );

                    Toast.makeText(TechnicianRepairTicketsActivity.this, message, Toast.LENGTH_SHORT).show();

                    if (!json.optBoolean("success", false)) {
                        // showLoadingState cleared the list, so on refusal the cached tickets are
                        // shown again under the current filter.
                        applyFilter(activeFilter);
                        return;
                    }

                    // starting was already cleared above, so loadTickets' guard lets this refresh
                    // through to show the new status.
                    loadTickets();

                } catch (Exception e) {
                    // The list stays cleared; the next resume or successful action reloads it.
                    showEmptyState("Invalid start-repair response.");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (!canHandle(call)) return;
                starting = false;
                // As with a list failure, the cards stay hidden until a later reload.
                showEmptyState("Start error: " + safeMessage(t));
            }
        });
    }

    /**
     * Values come straight from the card, so fields missing on the server arrive as "-" and a
     * missing id as "".
     */
    private void openCompleteRepair(String ticketId, String customer, String address, String concern, String startedAt) {
        Intent intent = new Intent(this, TechnicianRepairCompleteActivity.class);
        intent.putExtra("ticket_id", ticketId);
        intent.putExtra("customer", customer);
        intent.putExtra("address", address);
        intent.putExtra("concern", concern);
        intent.putExtra("started_at", startedAt);
        startActivity(intent);
    }

    private void openNavigation(String lat, String lng) {
        // lat and lng are empty when the ticket had JSON null or no coordinates.
        if (lat == null || lat.trim().isEmpty() || lng == null || lng.trim().isEmpty()) {
            Toast.makeText(this, "Customer location not available.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The navigation URI is aimed only at the Google Maps app package; resolveActivity reports
        // whether that app can handle it.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            // Without that app, a Google Maps web search URL is opened in whatever app handles
            // ACTION_VIEW.
            Uri browserUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + lat + "," + lng);
            startActivity(new Intent(Intent.ACTION_VIEW, browserUri));
        }
    }

    private TextView makeButton(String text, String color) {
        // White bold 13 sp text on the given color, full width with a gap above, so buttons stack
        // under the card text.
        TextView btn = makeText(text, 13, "#FFFFFF", true);
        // Padding and margins here are raw pixels, while text size is in sp.
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(0, 12, 0, 12);
        btn.setBackgroundColor(Color.parseColor(color));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 12, 0, 0);
        btn.setLayoutParams(params);
        return btn;
    }

    private TextView makeText(String text, int size, String color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(size);
        t.setTextColor(Color.parseColor(color));
        // Padding of 5 px above and below spaces the stacked card lines.
        t.setPadding(0, 5, 0, 5);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    private void showLoadingState(String message) {
        txtTickets.setVisibility(View.VISIBLE);
        txtTickets.setText(message);
        // Detaching the adapter hides the cards, so buttons for stale tickets cannot be tapped.
        rvTickets.setAdapter(null);
    }

    private void showEmptyState(String message) {
        txtTickets.setVisibility(View.VISIBLE);
        txtTickets.setText(message);
        rvTickets.setAdapter(null);
    }

    private void updateFilterStyle() {
        // All four chips are dimmed first, so exactly one ends up active.
        resetFilter(filterAll);
        resetFilter(filterPending);
        resetFilter(filterOngoing);
        resetFilter(filterCompleted);

        switch (activeFilter) {
            case "PENDING":
                activateFilter(filterPending);
                break;
            case "ON GOING":
                activateFilter(filterOngoing);
                break;
            case "DONE":
                activateFilter(filterCompleted);
                break;
            case "ALL":
            // An unrecognized key highlights All.
            default:
                activateFilter(filterAll);
                break;
        }
    }

    private void activateFilter(@Nullable TextView view) {
        if (view == null) return;
        view.setSelected(true);
        // The active chip is selected and fully opaque; resetFilter dims the others to 70%.
        view.setAlpha(1f);
    }

    private void resetFilter(@Nullable TextView view) {
        if (view == null) return;
        view.setSelected(false);
        view.setAlpha(0.7f);
    }

    private class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.Holder> {

        /**
         * A filtered snapshot made by applyFilter; this adapter never changes it.
         */
        private final JSONArray tickets;

        TicketAdapter(JSONArray tickets) {
            this.tickets = tickets;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The card and its inner column are built in code; radius, elevation, margins and
            // padding are raw pixel values.
            CardView card = new CardView(parent.getContext());
            card.setRadius(24);
            card.setCardElevation(6);
            card.setUseCompatPadding(true);
            card.setCardBackgroundColor(Color.WHITE);

            RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 8, 0, 12);
            card.setLayoutParams(cardParams);

            LinearLayout box = new LinearLayout(parent.getContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(24, 20, 24, 20);
            card.addView(box);

            // The holder keeps the inner column so binding can refill it.
            return new Holder(card, box);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Recycled holders still hold the previous ticket's views, so the column is emptied
            // before refilling.
            holder.box.removeAllViews();

            JSONObject ticket = tickets.optJSONObject(position);
            // A non-object entry leaves the card empty.
            if (ticket == null) return;

            String ticketId = ticket.optString("ticket_id", "");
            String ticketNo = ticket.optString("ticket_no", "-");
            String customer = ticket.optString("customer", "-");
            String contact = ticket.optString("contact", "-");
            String address = ticket.optString("address", "-");
            String concern = ticket.optString("concern", "-");
            // A missing status shows as PENDING, which adds the start button below.
            String status = ticket.optString("status", "PENDING").trim();
            String statusUpper = status.toUpperCase();
            String date = ticket.optString("date_created", "-");
            String startedAt = ticket.optString("started_at", "-");
            // A JSON null counts as no location, not as the text "null".
            String lat = ticket.isNull("latitude") ? "" : ticket.optString("latitude", "");
            String lng = ticket.isNull("longitude") ? "" : ticket.optString("longitude", "");

            holder.box.addView(makeText("● " + statusUpper + "     #" + ticketNo, 12, "#2563EB", true));
            holder.box.addView(makeText(customer, 18, "#111827", true));
            holder.box.addView(makeText("Address: " + address, 13, "#475569", false));
            holder.box.addView(makeText("Concern: " + concern, 14, "#111827", false));
            holder.box.addView(makeText("Contact: " + contact + "     Date: " + date, 12, "#64748B", false));

            // Only an uppercased "ON GOING" exactly shows the start time and the complete button.
            if (statusUpper.equals("ON GOING")) {
                holder.box.addView(makeText("Started: " + startedAt, 12, "#0F766E", true));
            }

            // Every card gets a Navigate button; missing coordinates are reported by
            // openNavigation on tap.
            TextView navigate = makeButton("NAVIGATE  ›", "#2563EB");
            holder.box.addView(navigate);

            if (statusUpper.equals("PENDING")) {
                TextView startBtn = makeButton("START REPAIR", "#F59E0B");
                holder.box.addView(startBtn);
                // startRepair rejects a blank id and ignores taps while any request runs.
                startBtn.setOnClickListener(v -> startRepair(ticketId));
            }

            if (statusUpper.equals("ON GOING")) {
                TextView completeBtn = makeButton("COMPLETE REPAIR", "#16A34A");
                holder.box.addView(completeBtn);

                completeBtn.setOnClickListener(v -> openCompleteRepair(
                        ticketId,
                        customer,
                        address,
                        concern,
                        startedAt
                ));
            }

            navigate.setOnClickListener(v -> openNavigation(lat, lng));
        }

        @Override
        public int getItemCount() {
            return tickets.length();
        }

        class Holder extends RecyclerView.ViewHolder {
            private final LinearLayout box;

            Holder(@NonNull View itemView, LinearLayout box) {
                super(itemView);
                this.box = box;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume follows onCreate, which has already started a load.
        if (firstResume) {
            firstResume = false;
            return;
        }

        // Later resumes, such as returning from the completion screen, refresh the list unless a
        // request is in flight.
        if (!loading && !starting) {
            loadTickets();
        }
    }

    @Override
    protected void onDestroy() {
        // Both calls are canceled so their callbacks skip this screen; canHandle also checks
        // isDestroyed for callbacks already queued.
        cancelCall(ticketsCall);
        cancelCall(acceptTicketCall);
        super.onDestroy();
    }
    private String bearerToken() {
        // Value for the Authorization header passed to both API calls.
        return "Bearer " + token;
    }

    /**
     * Reads the success body, or the error body for non-2xx codes, so server messages on failures
     * can still be parsed. Either body can be read only once. With neither body present,
     * a fixed {"success":false} keeps the JSON parse and the failure branch working.
     */
    private String getResponseText(@NonNull Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }
        if (response.errorBody() != null) {
            return response.errorBody().string();
        }
        return "{\"success\":false}";
    }

    private boolean canHandle(@Nullable Call<ResponseBody> call) {
        // A callback proceeds only if its call was not canceled and the activity is still alive,
        // since it updates views and flags.
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelCall(@Nullable Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private String safeMessage(@Nullable Throwable throwable) {
        // Null, missing or blank messages all become "Unknown error", so the user never sees an
        // empty "Ticket error: ".
        if (throwable == null || throwable.getMessage() == null || throwable.getMessage().trim().isEmpty()) {
            return "Unknown error";
        }
        return throwable.getMessage();
    }
}
