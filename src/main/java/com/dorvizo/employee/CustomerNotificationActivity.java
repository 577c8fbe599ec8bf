/*
 * Lists the signed-in customer's notifications and filters them by type and read status.
 * loadNotifications fetches the whole list once and stores the array in allNotifications.
 * displayNotifications rebuilds the cards from that array after loading and whenever a filter
 * changes, so filtering makes no new request. Each card routes taps through openNotification by
 * type. showEmpty replaces the list with a message, both for errors and for filters that match
 * nothing.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerNotificationActivity extends AppCompatActivity {

    private MobileApi mobileApi;

    private Button btnBack;
    private Spinner spNotificationType;
    private Spinner spNotificationStatus;
    private LinearLayout notificationWrap;
    private TextView txtEmptyNotification;

    private String token = "";
    /**
     * Full unfiltered server list; it starts empty so a redraw before the response arrives simply
     * shows the empty message.
     */
    private JSONArray allNotifications = new JSONArray();

    /**
     * Request in flight, cancelled on reload and in onDestroy.
     */
    private Call<ResponseBody> notificationCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_notification);

        SharedPreferences sp = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Uses the customer token first, then the generic "token" key, then an empty string.
        token = sp.getString("customer_token", sp.getString("token", ""));

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupFilters();

        btnBack.setOnClickListener(v -> finish());

        loadNotifications();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        spNotificationType = findViewById(R.id.spNotificationType);
        spNotificationStatus = findViewById(R.id.spNotificationStatus);
        notificationWrap = findViewById(R.id.notificationWrap);
        txtEmptyNotification = findViewById(R.id.txtEmptyNotification);
    }

    private void setupFilters() {
        // Filter values are compared with upper-cased notification types; "FACE" also covers the
        // two FACE_ sub-types through matchesType.
        String[] typeList = {
                "ALL",
                "FACE",
                "FACE_RESET",
                "FACE_PENDING",
                "BILLING",
                "INSTALLATION",
                "TICKET",
                "MAINTENANCE",
                "PROMO",
                "EVENT"
        };

        String[] statusList = {
                "ALL",
                "UNREAD",
                "READ"
        };

        spNotificationType.setAdapter(new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                typeList
        ));

        spNotificationStatus.setAdapter(new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                statusList
        ));

        // Each spinner's listener is given displayNotifications, which filters the stored array
        // rather than fetching again.
        spNotificationType.setOnItemSelectedListener(new HistorySpinnerListener(this::displayNotifications));
        spNotificationStatus.setOnItemSelectedListener(new HistorySpinnerListener(this::displayNotifications));
    }

    private void loadNotifications() {
        // A missing token shows a message in the list area instead of closing the screen.
        if (token.trim().isEmpty()) {
            showEmpty("Login token is missing.");
            return;
        }

        // Cancelling the old call makes its callback fail canHandle, so an older response cannot
        // overwrite a newer one.
        if (notificationCall != null) {
            notificationCall.cancel();
        }

        notificationCall = mobileApi.getCustomerNotifications("Bearer " + token);

        notificationCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                try {
                    String responseText = getResponseText(response);
                    JSONObject json = new JSONObject(responseText);

                    if (!json.optBoolean("success", false)) {
                        showEmpty(json.optString("message", "Notifications failed."));
                        return;
                    }

                    JSONArray arr = json.optJSONArray("notifications");

                    // A reply without a notifications array counts as an empty list, which ends in
                    // "No notifications found.".
                    allNotifications = arr == null ? new JSONArray() : arr;

                    displayNotifications();

                } catch (Exception e) {
                    // Any read or parse error replaces the list with one generic message.
                    showEmpty("Invalid notification response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                showEmpty("Unable to connect to server.");
            }
        });
    }

    /**
     * Clears and rebuilds the cards from allNotifications. Type and status are upper-cased before
     * comparing, so "unread" from the server matches the UNREAD filter. For example, type
     * "face_pending" passes the FACE filter through matchesType but is skipped under FACE_RESET.
     * Null entries are ignored.
     */
    private void displayNotifications() {
        notificationWrap.removeAllViews();

        String selectedType = selected(spNotificationType, "ALL");
        String selectedStatus = selected(spNotificationStatus, "ALL");

        int shown = 0;

        for (int i = 0; i < allNotifications.length(); i++) {
            JSONObject n = allNotifications.optJSONObject(i);

            if (n == null) {
                continue;
            }

            String type = n.optString("type", "").toUpperCase(Locale.US);
            String status = n.optString("status", "").toUpperCase(Locale.US);

            boolean typeOk = "ALL".equals(selectedType)
                    || matchesType(type, selectedType);

            boolean statusOk = "ALL".equals(selectedStatus)
                    || status.equals(selectedStatus);

            if (!typeOk || !statusOk) {
                continue;
            }

            addNotificationCard(n, type, status);
            shown++;
        }

        // If every entry is filtered out, the empty message is shown rather than a blank list.
        if (shown == 0) {
            showEmpty("No notifications found.");
        } else {
            txtEmptyNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one row without attaching it, so notificationWrap's layout params apply, and adds
     * it once filled. Underscores in the type become spaces for display, so FACE_RESET shows as
     * "FACE RESET".
     */
    private void addNotificationCard(JSONObject n, String type, String status) {
        View card = getLayoutInflater().inflate(
                R.layout.row_customer_notification,
                notificationWrap,
                false
        );

        TextView txtTitle = card.findViewById(R.id.txtTitle);
        TextView txtStatus = card.findViewById(R.id.txtStatus);
        TextView txtMessage = card.findViewById(R.id.txtMessage);
        TextView txtDate = card.findViewById(R.id.txtDate);
        TextView txtType = card.findViewById(R.id.txtType);

        TextView btnView = card.findViewById(R.id.btnView);
        TextView btnRead = card.findViewById(R.id.btnRead);
        TextView btnOpen = card.findViewById(R.id.btnOpen);

        String message = n.optString("message", "-");

        txtTitle.setText(n.optString("title", "-"));
        txtStatus.setText(status.isEmpty() ? "-" : status);
        txtMessage.setText(message);
        txtDate.setText(n.optString("created_at", "-"));
        txtType.setText(type.isEmpty() ? "-" : type.replace("_", " "));

        btnView.setOnClickListener(v -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });

        // Updates only this card's label; no request is sent and allNotifications is unchanged.
        btnRead.setOnClickListener(v -> {
            txtStatus.setText("READ");
            Toast.makeText(this, "Marked as read", Toast.LENGTH_SHORT).show();
        });

        // The button and the whole card open the same destination.
        btnOpen.setOnClickListener(v -> openNotification(type));

        card.setOnClickListener(v -> openNotification(type));

        notificationWrap.addView(card);
    }

    /**
     * Requires an exact match, except that the FACE filter groups FACE, FACE_RESET and
     * FACE_PENDING.
     */
    private boolean matchesType(String actualType, String selectedType) {
        if ("FACE".equals(selectedType)) {
            return actualType.equals("FACE")
                    || actualType.equals("FACE_RESET")
                    || actualType.equals("FACE_PENDING");
        }

        return actualType.equals(selectedType);
    }

    /**
     * Matching ignores case. FACE_RESET opens its own screen, FACE and FACE_PENDING only show a
     * pending toast, BILLING opens the bills screen, and every other type gets "No action
     * available.".
     */
    private void openNotification(String type) {
        if ("FACE_RESET".equalsIgnoreCase(type)) {
            startActivity(new Intent(this, FaceResetNotificationActivity.class));
            return;
        }

        if ("FACE_PENDING".equalsIgnoreCase(type) || "FACE".equalsIgnoreCase(type)) {
            Toast.makeText(
                    this,
                    "Your face registration is still pending.",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        if ("BILLING".equalsIgnoreCase(type)) {
            startActivity(new Intent(this, CustomerBillsActivity.class));
            return;
        }

        Toast.makeText(this, "No action available.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Also removes all cards, so a message never sits above stale results.
     */
    private void showEmpty(String message) {
        notificationWrap.removeAllViews();
        txtEmptyNotification.setText(message);
        txtEmptyNotification.setVisibility(View.VISIBLE);
    }

    /**
     * Falls back to the default when the spinner has no selection, for example with an empty
     * adapter.
     */
    private String selected(Spinner spinner, String defaultValue) {
        return spinner.getSelectedItem() == null
                ? defaultValue
                : spinner.getSelectedItem().toString();
    }

    /**
     * Reads the body for 2xx and the error body otherwise; the fallback JSON yields success=false
     * with "Empty server response".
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

    /**
     * Ignores callbacks from cancelled calls or after the activity is finishing or destroyed.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        // Stops the request so its callback does not run against a destroyed screen.
        if (notificationCall != null && !notificationCall.isCanceled()) {
            notificationCall.cancel();
        }

        super.onDestroy();
    }
}
