/*
 * Shows an agent's referral and commission dashboard as a list of cards that can be filtered with
 * two spinners. onCreate reads a saved token and then asks the API once for JSON with
 * "dashboard_items" and "recent_referrals". The two arrays are kept in fields, so each spinner
 * change only rebuilds the list in renderAgentMonitoring and sends no new request. On any failed
 * or rejected response, both arrays are emptied and the list is redrawn, so cards from an earlier
 * load never stay visible next to an error toast.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerAgentMonitoringActivity extends AppCompatActivity {

    private TextView btnBack;
    private Spinner spAgentType;
    private Spinner spAgentStatus;
    private LinearLayout agentListWrap;
    private TextView txtEmptyAgent;

    private MobileApi mobileApi;
    /**
     * The request still in flight, if any. It is cancelled before a new load and in onDestroy, so
     * canHandleResponse drops any reply that arrives after that.
     */
    private Call<ResponseBody> monitoringCall;
    private String token = "";

    /**
     * The last loaded data, read by renderAgentMonitoring on every filter change; it starts empty
     * so rendering before the first reply shows only the empty state.
     */
    private JSONArray dashboardItems = new JSONArray();
    private JSONArray recentReferrals = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_agent_monitoring);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Prefers "customer_token", then falls back to the generic "token" key, then to an empty
        // string, which loadAgentMonitoring treats as not logged in.
        token = prefs.getString("customer_token", prefs.getString("token", ""));

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Views must be bound before setupFilters attaches adapters to the spinners, and the load
        // runs last so the first render can read the spinners' selections.
        bindViews();
        setupFilters();
        setupListeners();
        loadAgentMonitoring();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        spAgentType = findViewById(R.id.spAgentType);
        spAgentStatus = findViewById(R.id.spAgentStatus);
        agentListWrap = findViewById(R.id.agentListWrap);
        txtEmptyAgent = findViewById(R.id.txtEmptyAgent);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());
    }

    private void setupFilters() {
        // Each entry is compared exactly against an item's "type" field. "RECENT" also lets the
        // recent-referral cards through, and "ALL" at index 0 is the default selection and matches
        // every item.
        String[] types = {
                "ALL",
                "PENDING_REVIEW",
                "WAITING_PAYMENT",
                "FIRST_MONTH_BILLING",
                "FOR_INSTALLATION",
                "FOR_ACTIVATION",
                "ACTIVE",
                "QUALIFIED_COMMISSION",
                "PENDING_RELEASE",
                "RELEASED_COMMISSION",
                "RECENT"
        };

        // Compared exactly against an item's "group" field; recent-referral cards ignore this
        // filter.
        String[] statuses = {
                "ALL",
                "REFERRAL",
                "COMMISSION",
                "VIEWING"
        };

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                types
        );

        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                statuses
        );

        spAgentType.setAdapter(typeAdapter);
        spAgentStatus.setAdapter(statusAdapter);

        // Both spinners rebuild from the cached arrays via the same render callback, so changing
        // either filter never hits the network.
        spAgentType.setOnItemSelectedListener(new HistorySpinnerListener(this::renderAgentMonitoring));
        spAgentStatus.setOnItemSelectedListener(new HistorySpinnerListener(this::renderAgentMonitoring));
    }

    private void loadAgentMonitoring() {
        // With no token the request is never sent; the list is cleared and the empty message shown
        // instead.
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Login token is missing.", Toast.LENGTH_SHORT).show();
            showEmptyState();
            return;
        }

        // Cancelling the previous call makes its callback fail canHandleResponse, so only the
        // newest response can render.
        if (monitoringCall != null) monitoringCall.cancel();

        monitoringCall = mobileApi.getCustomerAgentMonitoring(bearerToken());
        monitoringCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandleResponse(call)) return;

                try {
                    String res = getResponseText(response);
                    JSONObject json = new JSONObject(res);

                    // A missing "success" key counts as failure. Error bodies from getResponseText
                    // arrive here too, so a server message in a non-2xx JSON reply is shown in the
                    // toast.
                    if (!json.optBoolean("success", false)) {
                        dashboardItems = new JSONArray();
                        recentReferrals = new JSONArray();
                        renderAgentMonitoring();
                        Toast.makeText(CustomerAgentMonitoringActivity.this,
                                json.optString("message", "Agent monitoring failed."),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONArray dashboard = json.optJSONArray("dashboard_items");
                    JSONArray recent = json.optJSONArray("recent_referrals");

                    // A missing or non-array key becomes an empty array, so rendering never sees
                    // null.
                    dashboardItems = dashboard != null ? dashboard : new JSONArray();
                    recentReferrals = recent != null ? recent : new JSONArray();

                    renderAgentMonitoring();

                } catch (Exception e) {
                    // Reached when the body is not valid JSON, for example an HTML error page
                    // returned as the error body.
                    dashboardItems = new JSONArray();
                    recentReferrals = new JSONArray();
                    renderAgentMonitoring();
                    Toast.makeText(CustomerAgentMonitoringActivity.this,
                            "Invalid agent monitoring response.",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandleResponse(call)) return;
                dashboardItems = new JSONArray();
                recentReferrals = new JSONArray();
                renderAgentMonitoring();
                Toast.makeText(CustomerAgentMonitoringActivity.this,
                        "Unable to connect to server.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * Reads the success body, else the error body, so a non-2xx reply can still carry a JSON
     * message. string() consumes the body, so each body can be read only once. With neither body
     * present, it returns a synthetic failure JSON that ends up as an "Empty server response"
     * toast.
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private boolean canHandleResponse(Call<ResponseBody> call) {
        // Blocks UI updates from a superseded or cancelled call and after the activity has started
        // finishing or been destroyed, when touching its views or showing a toast is no longer
        // wanted.
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void showEmptyState() {
        // The null checks let this run even if the views were not bound.
        if (agentListWrap != null) agentListWrap.removeAllViews();
        if (txtEmptyAgent != null) txtEmptyAgent.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the list and adds one card per dashboard item that passes both filters, then, if the
     * type filter is "ALL" or "RECENT", one card per recent referral. For example, type "ACTIVE"
     * and group "ALL" shows an item {type:"ACTIVE", group:"COMMISSION"} but no recent cards. The
     * empty message is shown only when no card was added.
     */
    private void renderAgentMonitoring() {
        agentListWrap.removeAllViews();

        String selectedType = spAgentType.getSelectedItem() != null
                ? spAgentType.getSelectedItem().toString()
                : "ALL";

        String selectedGroup = spAgentStatus.getSelectedItem() != null
                ? spAgentStatus.getSelectedItem().toString()
                : "ALL";

        int shown = 0;

        for (int i = 0; i < dashboardItems.length(); i++) {
            try {
                JSONObject item = dashboardItems.getJSONObject(i);
                String type = item.optString("type", "");
                // An item without a group is treated as "VIEWING", so it still matches that status
                // filter.
                String group = item.optString("group", "VIEWING");

                boolean typeMatch = selectedType.equals("ALL") || selectedType.equals(type);
                boolean groupMatch = selectedGroup.equals("ALL") || selectedGroup.equals(group);

                if (!typeMatch || !groupMatch) continue;

                addDashboardCard(item);
                shown++;
            } catch (Exception ignored) {
            }
        }

        if (selectedType.equals("ALL") || selectedType.equals("RECENT")) {
            for (int i = 0; i < recentReferrals.length(); i++) {
                try {
                    JSONObject row = recentReferrals.getJSONObject(i);
                    addRecentCard(row);
                    shown++;
                } catch (Exception ignored) {
                }
            }
        }

        txtEmptyAgent.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    }

    private void addDashboardCard(JSONObject item) {
        View card = getLayoutInflater().inflate(R.layout.row_agent_recent_referral, agentListWrap, false);

        FrameLayout iconBox = card.findViewById(R.id.iconBox);
        ImageView imgIcon = card.findViewById(R.id.imgIcon);
        TextView txtName = card.findViewById(R.id.txtName);
        TextView txtStatus = card.findViewById(R.id.txtStatus);
        TextView txtAccount = card.findViewById(R.id.txtAccount);
        TextView txtDescription = card.findViewById(R.id.txtDescription);
        TextView txtUpdated = card.findViewById(R.id.txtUpdated);

        String title = item.optString("title", "-");
        String desc = item.optString("description", "-");
        String sub = item.optString("sub_info", "VIEWING ONLY");
        // "display_value" wins over "count"; for example, {count:5} with no display_value gives
        // "Total 5", and an item with neither gives "Total 0".
        String value = item.optString("display_value", String.valueOf(item.optInt("count", 0)));
        String color = item.optString("color", "#2563EB");
        String icon = item.optString("icon", "ic_agent_pending");

        txtName.setText(title);
        txtStatus.setText(sub);
        // Text colour falls back to the default blue through safeColor, while the circle below is
        // left at the layout's own background when the colour does not parse.
        txtStatus.setTextColor(safeColor(color, "#2563EB"));
        txtAccount.setText("Total " + value);
        txtDescription.setText(desc);
        txtUpdated.setText("Viewing only");

        try {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor(color));
            iconBox.setBackground(bg);
        } catch (Exception ignored) {
        }

        // The icon is looked up by drawable name at runtime; 0 means no such drawable, so the
        // image from the layout is kept.
        int iconId = getResources().getIdentifier(icon, "drawable", getPackageName());
        if (iconId != 0) imgIcon.setImageResource(iconId);

        agentListWrap.addView(card);
    }

    private void addRecentCard(JSONObject row) {
        View card = getLayoutInflater().inflate(R.layout.row_agent_recent_referral, agentListWrap, false);

        FrameLayout iconBox = card.findViewById(R.id.iconBox);
        ImageView imgIcon = card.findViewById(R.id.imgIcon);
        TextView txtName = card.findViewById(R.id.txtName);
        TextView txtStatus = card.findViewById(R.id.txtStatus);
        TextView txtAccount = card.findViewById(R.id.txtAccount);
        TextView txtDescription = card.findViewById(R.id.txtDescription);
        TextView txtUpdated = card.findViewById(R.id.txtUpdated);

        String name = row.optString("full_name", "Customer");
        String statusRaw = row.optString("status", "-");
        String customerNo = row.optString("customer_no", "-");
        String updatedAt = row.optString("updated_at", "-");

        // Only for display: "for_installation" becomes "FOR INSTALLATION". The lookups below use
        // the raw value, which they normalise themselves.
        String status = statusRaw.replace("_", " ").toUpperCase(Locale.US);
        // A colour or icon sent by the server overrides the one derived from the status.
        String color = row.optString("color", getStatusColor(statusRaw));
        String icon = row.optString("icon", getStatusIcon(statusRaw));

        txtName.setText(name);
        txtStatus.setText(status);
        txtStatus.setTextColor(safeColor(color, "#2563EB"));
        txtAccount.setText("Account No. " + customerNo);
        txtDescription.setText(getStatusDescription(statusRaw));
        txtUpdated.setText("Updated " + formatDisplayDate(updatedAt));

        try {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor(color));
            iconBox.setBackground(bg);
        } catch (Exception ignored) {
        }

        int iconId = getResources().getIdentifier(icon, "drawable", getPackageName());
        if (iconId != 0) imgIcon.setImageResource(iconId);

        agentListWrap.addView(card);
    }

    private String getStatusDescription(String statusRaw) {
        // A null status becomes "", and the value is trimmed and upper-cased, so " for_payment"
        // matches "FOR_PAYMENT"; any unknown status gets the generic text.
        switch (statusRaw == null ? "" : statusRaw.trim().toUpperCase(Locale.US)) {
            case "FOR_PAYMENT":
                return "Waiting for installation payment.";
            case "FOR_INSTALLATION":
                return "Paid customer waiting for installation.";
            case "FOR_ACTIVATION":
                return "Installed customer waiting for activation.";
            case "ACTIVE":
                return "Referral successfully activated.";
            default:
                return "Referral status updated.";
        }
    }

    private String getStatusColor(String statusRaw) {
        // Colours follow the status order: red awaiting payment, orange for installation, blue for
        // activation, green when active, slate otherwise.
        switch (statusRaw == null ? "" : statusRaw.trim().toUpperCase(Locale.US)) {
            case "FOR_PAYMENT":
                return "#EF4444";
            case "FOR_INSTALLATION":
                return "#F97316";
            case "FOR_ACTIVATION":
                return "#2563EB";
            case "ACTIVE":
                return "#22C55E";
            default:
                return "#64748B";
        }
    }

    private String getStatusIcon(String statusRaw) {
        // These names are resolved with getIdentifier in addRecentCard; a name with no matching
        // drawable leaves the layout's image.
        switch (statusRaw == null ? "" : statusRaw.trim().toUpperCase(Locale.US)) {
            case "FOR_PAYMENT":
                return "ic_agent_payment";
            case "FOR_INSTALLATION":
                return "ic_agent_build";
            case "FOR_ACTIVATION":
                return "ic_agent_flash";
            case "ACTIVE":
                return "ic_agent_verified";
            default:
                return "ic_agent_pending";
        }
    }

    /**
     * The fallback is parsed without a catch, so it must itself be a valid colour; both callers
     * pass "#2563EB".
     */
    private int safeColor(String color, String fallback) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.parseColor(fallback);
        }
    }

    private String formatDisplayDate(String raw) {
        // Missing, blank or "-" values are shown as "-" without parsing.
        if (raw == null || raw.trim().isEmpty() || raw.equals("-")) return "-";

        try {
            String clean = raw.trim();
            // Cuts everything after the first dot, removing fractional seconds so the fixed
            // "yyyy-MM-dd HH:mm:ss" pattern can parse the rest.
            if (clean.contains(".")) clean = clean.substring(0, clean.indexOf('.'));

            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = input.parse(clean);

            if (date == null) return raw;

            // Output is the abbreviated month, two-digit day, year, a bullet and 12-hour time with
            // AM/PM, always in US English.
            SimpleDateFormat output = new SimpleDateFormat("MMM dd, yyyy • h:mm a", Locale.US);
            return output.format(date);
        } catch (Exception e) {
            // Any value that does not parse, such as an ISO string with a "T", is shown unchanged.
            return raw;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here makes any late callback fail canHandleResponse, so it does not touch
        // views after destruction.
        if (monitoringCall != null && !monitoringCall.isCanceled()) monitoringCall.cancel();
        super.onDestroy();
    }
}
