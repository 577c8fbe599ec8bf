/*
 * Shows the signed-in customer's profile from the server and lets the user view the stored ID and
 * selfie images, switch to a linked account, or log out. onCreate reads the token and current
 * customer id from the "employee_app" preferences. loadProfile then sends an authenticated
 * request, and bindProfile and renderAccounts put its JSON reply on screen. Switching posts the
 * chosen id with device details, saves the returned token and customer fields, and restarts at the
 * dashboard in a new task. Each network call is kept in a field so that a repeat request or
 * onDestroy can cancel it, and canHandle drops replies for cancelled calls or a closing activity.
 */
package com.dorvizo.employee;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerProfileActivity extends AppCompatActivity {

    private Button btnBack;
    private Button btnLogout;

    private TextView txtName;
    private TextView txtCustomerNo;
    private TextView txtContact;
    private TextView txtEmail;
    private TextView txtAddress;
    private TextView txtPlan;
    private TextView txtStatus;
    private TextView txtInitial;
    private TextView txtEmptyAccounts;

    private ImageView imgProfile;

    private LinearLayout otherAccountsWrap;
    private LinearLayout rowValidId;
    private LinearLayout rowSelfie;

    private Button btnViewId;
    private Button btnViewSelfie;

    private MobileApi mobileApi;
    /**
     * Held so a newer request of the same kind, or onDestroy, can cancel the pending one;
     * canHandle then ignores its late callback.
     */
    private Call<ResponseBody> profileCall;
    private Call<ResponseBody> switchCall;

    /**
     * Stays empty if neither token key is stored, in which case loadProfile stops with a toast.
     */
    private String token = "";
    /**
     * Filled by bindProfile with absolute URLs, or left empty; before the profile loads, the view
     * buttons find them empty and openImage shows "No image available."
     */
    private String validIdUrl = "";
    private String selfieUrl = "";
    /**
     * Read from preferences, 0 when unset; renderAccounts compares each linked account's id
     * against it to mark the current row.
     */
    private int currentCustomerId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_profile);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Prefers the customer-specific token, then the general one, then an empty string.
        token = prefs.getString("customer_token", prefs.getString("token", ""));
        currentCustomerId = prefs.getInt("customer_id", 0);

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Views must be bound before the click listeners are wired and before the profile
        // callbacks write into them.
        bindViews();
        setupClicks();
        loadProfile();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        btnLogout = findViewById(R.id.btnLogout);

        txtName = findViewById(R.id.txtName);
        txtCustomerNo = findViewById(R.id.txtCustomerNo);
        txtContact = findViewById(R.id.txtContact);
        txtEmail = findViewById(R.id.txtEmail);
        txtAddress = findViewById(R.id.txtAddress);
        txtPlan = findViewById(R.id.txtPlan);
        txtStatus = findViewById(R.id.txtStatus);
        txtInitial = findViewById(R.id.txtInitial);
        txtEmptyAccounts = findViewById(R.id.txtEmptyAccounts);

        imgProfile = findViewById(R.id.imgProfile);

        otherAccountsWrap = findViewById(R.id.otherAccountsWrap);
        rowValidId = findViewById(R.id.rowValidId);
        rowSelfie = findViewById(R.id.rowSelfie);

        btnViewId = findViewById(R.id.btnViewId);
        btnViewSelfie = findViewById(R.id.btnViewSelfie);
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());
        btnLogout.setOnClickListener(v -> logout());

        // The lambdas read the URL fields when clicked, not when wired, so they pick up values set
        // later by bindProfile.
        btnViewId.setOnClickListener(v -> openImage(validIdUrl, "Valid ID"));
        btnViewSelfie.setOnClickListener(v -> openImage(selfieUrl, "Profile Photo"));
    }

    private void loadProfile() {
        // Trimming makes a whitespace-only token count as missing.
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Login token is missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Cancelling the older call keeps a stale reply from overwriting newer data, because its
        // callback then fails canHandle.
        if (profileCall != null) {
            profileCall.cancel();
        }

        profileCall = mobileApi.getCustomerProfile("Bearer " + token);

        profileCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Replies for a cancelled call or a finishing or destroyed activity are dropped
                // before any view is touched.
                if (!canHandle(call)) return;

                try {
                    // Error bodies are read too, so a non-2xx reply that carries JSON still shows
                    // the server's own message.
                    String body = getResponseText(response);
                    JSONObject json = new JSONObject(body);

                    // A reply without a "success" field counts as failure.
                    if (!json.optBoolean("success", false)) {
                        Toast.makeText(
                                CustomerProfileActivity.this,
                                json.optString("message", "Profile failed."),
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }

                    JSONObject customer = json.optJSONObject("customer");
                    JSONObject plan = json.optJSONObject("plan");
                    // plan and linked_accounts may be absent; bindProfile and renderAccounts
                    // handle null for both.
                    JSONArray otherAccounts = json.optJSONArray("linked_accounts");

                    if (customer == null) {
                        Toast.makeText(CustomerProfileActivity.this, "Customer profile is missing.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    bindProfile(customer, plan);
                    renderAccounts(otherAccounts);

                } catch (Exception e) {
                    Toast.makeText(
                            CustomerProfileActivity.this,
                            "Invalid profile response.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                Toast.makeText(
                        CustomerProfileActivity.this,
                        "Unable to connect to server.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    private void bindProfile(JSONObject customer, JSONObject plan) {
        // The "Customer" default applies only when the key is absent; the trimmed name drives both
        // the title and the initial.
        String fullName = customer.optString("full_name", "Customer").trim();

        txtName.setText(fullName.toUpperCase());
        // value() turns empty or literal "null" fields into "-".
        txtCustomerNo.setText(value(customer.optString("customer_no", "")));
        txtContact.setText(value(customer.optString("contact_no", "")));
        txtEmail.setText(value(customer.optString("email", "")));
        txtAddress.setText(value(customer.optString("address_line", "")));
        // A missing status becomes "-", which is unchanged by toUpperCase.
        txtStatus.setText(value(customer.optString("status", "")).toUpperCase());

        if (plan != null) {
            txtPlan.setText(value(plan.optString("plan_name", "")));
        } else {
            txtPlan.setText("-");
        }

        // Example: " maria " trims to "maria" and shows "M"; an empty name shows "C".
        txtInitial.setText(fullName.isEmpty() ? "C" : fullName.substring(0, 1).toUpperCase());

        String profileUrl = buildAbsoluteUrl(customer.optString("avatar_photo_url", ""));
        validIdUrl = buildAbsoluteUrl(customer.optString("valid_id_photo_url", ""));
        selfieUrl = buildAbsoluteUrl(customer.optString("selfie_photo_url", ""));

        // Fall back to the selfie when no avatar is set
        if (profileUrl.isEmpty()) {
            profileUrl = selfieUrl;
        }

        // With an image URL the initial badge is hidden and Glide loads a circular crop, showing
        // system icons while loading or on error.
        if (!profileUrl.isEmpty()) {
            txtInitial.setVisibility(View.GONE);
            imgProfile.setVisibility(View.VISIBLE);

            Glide.with(this)
                    .load(profileUrl)
                    .circleCrop()
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_dialog_alert)
                    .into(imgProfile);
        } else {
            txtInitial.setVisibility(View.VISIBLE);
            imgProfile.setVisibility(View.GONE);
        }

        // Rows are hidden when there is no URL, so their view buttons cannot be reached.
        rowValidId.setVisibility(validIdUrl.isEmpty() ? View.GONE : View.VISIBLE);
        rowSelfie.setVisibility(selfieUrl.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void renderAccounts(JSONArray accounts) {
        // Clearing first keeps a reload from stacking duplicate rows.
        otherAccountsWrap.removeAllViews();

        if (accounts == null || accounts.length() == 0) {
            txtEmptyAccounts.setVisibility(View.VISIBLE);
            return;
        }

        txtEmptyAccounts.setVisibility(View.GONE);

        for (int i = 0; i < accounts.length(); i++) {
            JSONObject item = accounts.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (item == null) continue;

            // Inflating with attachToRoot false uses the parent's layout params; the row is
            // attached by addView at the end of the loop.
            View row = getLayoutInflater().inflate(
                    R.layout.item_customer_account_switch,
                    otherAccountsWrap,
                    false
            );

            TextView txtDot = row.findViewById(R.id.txtDot);
            TextView txtAccountTitle = row.findViewById(R.id.txtAccountTitle);
            TextView txtAccountSub = row.findViewById(R.id.txtAccountSub);
            Button btnSwitchAccount = row.findViewById(R.id.btnSwitchAccount);

            // A missing id defaults to 0, so when currentCustomerId is also 0 that row is marked
            // CURRENT.
            int customerId = item.optInt("customer_id", 0);
            String status = item.optString("status", "-");
            String accountLabel = item.optString("account_label", "Service Account");
            String customerNo = item.optString("customer_no", "-");
            String planName = item.optString("plan_name", "-");

            txtAccountTitle.setText(accountLabel);
            // Example subtitle: "C-1001 • Fiber 50 • ACTIVE".
            txtAccountSub.setText(customerNo + " • " + planName + " • " + status);

            // Green for ACTIVE in any letter case; amber for every other status, including the "-"
            // default.
            if (status.equalsIgnoreCase("ACTIVE")) {
                txtDot.setTextColor(Color.rgb(0, 166, 81));
            } else {
                txtDot.setTextColor(Color.rgb(245, 158, 11));
            }

            // The account already in use gets a dimmed, disabled button with no click listener.
            if (customerId == currentCustomerId) {
                btnSwitchAccount.setText("CURRENT");
                btnSwitchAccount.setEnabled(false);
                btnSwitchAccount.setAlpha(0.60f);
            } else {
                btnSwitchAccount.setText("SWITCH");

                // Each row's lambda captures its own customerId from this loop pass.
                btnSwitchAccount.setOnClickListener(v -> {
                    switchAccount(customerId);
                });
            }

            otherAccountsWrap.addView(row);
        }
    }

    /**
     * Posts the chosen customer id with the stored device id and name, authenticated with the
     * current token; on success it stores the new session and restarts at the dashboard.
     */
    private void switchAccount(int customerId) {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);

        Map<String, Object> body = new HashMap<>();
        body.put("customer_id", customerId);
        // Missing device values are sent as empty strings.
        body.put("device_uuid", prefs.getString("device_uuid", ""));
        body.put("device_name", prefs.getString("device_name", ""));

        // A second tap cancels the earlier switch request, so only the latest one's reply is
        // handled.
        if (switchCall != null) {
            switchCall.cancel();
        }

        switchCall = mobileApi.switchCustomerAccount("Bearer " + token, body);

        switchCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (!canHandle(call)) return;

                try {
                    String responseBody = getResponseText(response);
                    JSONObject json = new JSONObject(responseBody);

                    if (!json.optBoolean("success", false)) {
                        Toast.makeText(
                                CustomerProfileActivity.this,
                                json.optString("message", "Switch account failed."),
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }

                    // Preferences are updated before the dashboard starts so that it reads the
                    // switched account.
                    saveSwitchedAccount(json);

                    Intent intent = new Intent(
                            CustomerProfileActivity.this,
                            CustomerDashboardActivity.class
                    );
                    // Clearing the task removes this screen and any earlier ones from the back
                    // stack.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    );
                    startActivity(intent);
                    // The outer catch covers JSON errors, so a malformed reply leaves the stored
                    // session unchanged.
                    finish();

                } catch (Exception e) {
                    Toast.makeText(
                            CustomerProfileActivity.this,
                            "Invalid switch account response.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                Toast.makeText(
                        CustomerProfileActivity.this,
                        "Unable to switch account.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    private void saveSwitchedAccount(JSONObject json) {
        JSONObject customer = json.optJSONObject("customer");
        // If the reply has no token, the current one is stored again under both keys.
        String switchedToken = json.optString("token", token);

        SharedPreferences.Editor editor = getSharedPreferences("employee_app", MODE_PRIVATE).edit();
        editor.putBoolean("is_logged_in", true);
        editor.putString("token", switchedToken);
        editor.putString("customer_token", switchedToken);
        editor.putString("login_type", "CUSTOMER");

        // Without a customer object the previous customer_* values stay in place.
        if (customer != null) {
            editor.putInt("customer_id", customer.optInt("customer_id", 0));
            editor.putString("customer_no", customer.optString("customer_no", ""));
            editor.putString("customer_name", customer.optString("full_name", "Customer"));
            editor.putString("customer_email", customer.optString("email", ""));
            editor.putString("customer_status", customer.optString("status", ""));
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private void openImage(String url, String title) {
        // Guards direct calls too, although the rows are hidden when a URL is empty.
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "No image available.", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_customer_image);
        // Touching outside does not close the dialog; the close button dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        TextView txtImageTitle = dialog.findViewById(R.id.txtImageTitle);
        ImageView imgPreview = dialog.findViewById(R.id.imgPreview);
        Button btnCloseImage = dialog.findViewById(R.id.btnCloseImage);

        txtImageTitle.setText(title);
        btnCloseImage.setOnClickListener(v -> dialog.dismiss());

        // The transparent background and the full-width, content-high size are set on the window
        // after show().
        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }

        // The preview loads the full image without a circular crop, using the same placeholder and
        // error icons.
        Glide.with(this)
                .load(url)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_dialog_alert)
                .into(imgPreview);
    }

    private void logout() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // clear() removes every key in "employee_app", including device_uuid and device_name, not
        // only the session.
        prefs.edit().clear().apply();

        Intent intent = new Intent(CustomerProfileActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private String buildAbsoluteUrl(String rawUrl) {
        // Literal "null" is treated as absent because org.json's optString returns "null" for JSON
        // null values.
        if (rawUrl == null || rawUrl.trim().isEmpty() || "null".equalsIgnoreCase(rawUrl.trim())) {
            return "";
        }

        String cleanUrl = rawUrl.trim();

        // Absolute http and https URLs are returned unchanged after trimming.
        if (cleanUrl.startsWith("http://") || cleanUrl.startsWith("https://")) {
            return cleanUrl;
        }

        // Relative paths are resolved against the API base URL
        if (cleanUrl.startsWith("/")) {
            // Only one leading slash is dropped: "/uploads/a.jpg" becomes ApiClient.getBaseUrl() +
            // "uploads/a.jpg".
            cleanUrl = cleanUrl.substring(1);
        }

        return ApiClient.getBaseUrl() + cleanUrl;
    }

    private String value(String value) {
        // Display helper: null, blank and "null" all show as "-", and other text is returned
        // untrimmed.
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
            return "-";
        }

        return value;
    }

    /**
     * A response body can be read only once, so callers read it here a single time.
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        // Falls back to a JSON failure reply, so callers show "Empty server response" through
        // their usual success check.
        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private boolean canHandle(Call<ResponseBody> call) {
        // Null or cancelled calls are rejected first; the activity-state check keeps toasts and
        // view updates off a closing screen.
        if (call == null || call.isCanceled()) return false;
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        // Pending calls are cancelled before super.onDestroy so that their callbacks are ignored
        // by canHandle.
        if (profileCall != null && !profileCall.isCanceled()) {
            profileCall.cancel();
        }

        if (switchCall != null && !switchCall.isCanceled()) {
            switchCall.cancel();
        }

        super.onDestroy();
    }
}
