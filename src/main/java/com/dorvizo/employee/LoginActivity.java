/*
 * Signs a customer in on this device, either through a quick-login card or with a login key and
 * password. On start, a device payload asks the central server whether this device can quick-login
 * as a customer, then as an employee, and otherwise shows the password card. A password login
 * first resolves the login key to a tenant through the central client and then points mobileApi at
 * that tenant. It then fetches a Firebase messaging token and posts the credentials to the tenant.
 * Only a CUSTOMER portal reply is accepted: the session goes to the "employee_app" preferences,
 * the device is registered, and the customer dashboard replaces this screen.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText etUsername, etPassword;
    private TextView txtStatus;
    private TextView txtForgotPassword;

    private LinearLayout quickLoginCard, passwordLoginCard;
    private TextView txtQuickEmployeeName, txtQuickEmployeeNo, txtUsePassword;
    private Button btnLogin, btnQuickLogin;

    /**
     * Starts as a central-server client and is replaced by a tenant client once an account
     * resolves; the quick-login checks, tenant login and device registration all call whichever
     * instance is current.
     */
    private MobileApi mobileApi;
    /**
     * Both device fields are filled once in onCreate and then go into every device payload, the
     * login body and the QuickLoginActivity extras.
     */
    private String deviceUuid = "";
    private String deviceName = "";
    // True when the quick-login card shows a customer, so QuickLoginActivity signs a customer in.
    private boolean quickLoginCustomer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The central client is needed first because no tenant is known until a login key has been
        // resolved.
        mobileApi = ApiClient.getCentralClient().create(MobileApi.class);

        // ANDROID_ID is the value the server sees as device_uuid and device_id in the status
        // checks, the login and the device registration.
        deviceUuid = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        deviceName = Build.MANUFACTURER + " " + Build.MODEL;

        // Views must be bound before listeners are attached and before the status check, whose
        // asynchronous callbacks switch the cards.
        initializeViews();
        initializeListeners();
        checkQuickLoginStatus();
    }

    private void initializeViews() {
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        txtStatus = findViewById(R.id.txt_status);
        txtForgotPassword = findViewById(R.id.txt_forgot_password);

        quickLoginCard = findViewById(R.id.quickLoginCard);
        passwordLoginCard = findViewById(R.id.passwordLoginCard);
        txtQuickEmployeeName = findViewById(R.id.txtQuickEmployeeName);
        txtQuickEmployeeNo = findViewById(R.id.txtQuickEmployeeNo);
        txtUsePassword = findViewById(R.id.txtUsePassword);
        btnLogin = findViewById(R.id.btn_login);
        btnQuickLogin = findViewById(R.id.btnQuickLogin);
    }

    private void initializeListeners() {
        txtForgotPassword.setOnClickListener(v -> {
            Intent intent = new Intent(this, ForgotPasswordActivity.class);
            // The forgot-password screen is always opened in customer mode, whichever card is
            // showing.
            intent.putExtra("is_customer", true);
            startActivity(intent);
        });

        txtUsePassword.setOnClickListener(v -> showPasswordLogin());

        btnLogin.setOnClickListener(v -> unifiedLogin());

        btnQuickLogin.setOnClickListener(v -> {
            Intent intent = new Intent(this, QuickLoginActivity.class);
            intent.putExtra("device_uuid", deviceUuid);
            intent.putExtra("device_name", deviceName);
            // The flag is read at click time, so it matches whichever status check last filled the
            // card.
            intent.putExtra("is_customer", quickLoginCustomer);
            startActivity(intent);
        });
    }

    /**
     * Fallback for every path where no quick login is offered, including network and parse
     * failures.
     */
    private void showPasswordLogin() {
        quickLoginCard.setVisibility(View.GONE);
        passwordLoginCard.setVisibility(View.VISIBLE);
    }

    /**
     * The second value goes into the employee-number view even for a customer, where it holds
     * customer_no.
     */
    private void showQuickLogin(String name, String code) {
        txtQuickEmployeeName.setText(name);
        txtQuickEmployeeNo.setText(code);
        quickLoginCard.setVisibility(View.VISIBLE);
        passwordLoginCard.setVisibility(View.GONE);
    }

    /**
     * First link of a chain: any customer-side miss or error moves on to
     * checkEmployeeQuickLoginStatus, which in turn ends in showPasswordLogin.
     */
    private void checkQuickLoginStatus() {
        Map<String, Object> body = createDevicePayload();

        mobileApi.customerQuickLoginStatus(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rawResponse = getResponseText(response);
                    JSONObject json = new JSONObject(rawResponse);

                    // Both flags must be true; for example success true with quick_login_available
                    // absent reads as false and goes on to the employee check.
                    boolean success = json.optBoolean("success", false);
                    boolean available = json.optBoolean("quick_login_available", false);

                    if (success && available) {
                        JSONObject customer = json.optJSONObject("customer");

                        // A missing customer object also falls through to the employee check, even
                        // when quick login was reported available.
                        if (customer != null) {
                            String name = customer.optString("full_name", "Customer");
                            String customerNo = customer.optString("customer_no", "");

                            // Set before the card is shown, so a quick-login tap opens
                            // QuickLoginActivity in customer mode.
                            quickLoginCustomer = true;
                            showQuickLogin(name, customerNo);
                            return;
                        }
                    }

                    checkEmployeeQuickLoginStatus();
                } catch (Exception e) {
                    // A body that is not JSON is treated like an unavailable customer quick login.
                    checkEmployeeQuickLoginStatus();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                checkEmployeeQuickLoginStatus();
            }
        });
    }

    /**
     * Reached only after the customer check gave no card, so quickLoginCustomer is still false
     * here and quick login opens in employee mode.
     */
    private void checkEmployeeQuickLoginStatus() {
        Map<String, Object> body = createDevicePayload();

        mobileApi.employeeQuickLoginStatus(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rawResponse = getResponseText(response);
                    JSONObject json = new JSONObject(rawResponse);

                    boolean success = json.optBoolean("success", false);
                    boolean available = json.optBoolean("quick_login_available", false);

                    if (success && available) {
                        JSONObject employee = json.optJSONObject("employee");

                        if (employee != null) {
                            String name = employee.optString("full_name", "Employee");
                            String code = employee.optString("employee_no", "");

                            showQuickLogin(name, code);
                            return;
                        }
                    }

                    showPasswordLogin();
                } catch (Exception e) {
                    showPasswordLogin();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showPasswordLogin();
            }
        });
    }

    /**
     * Validates the fields, then asks the central server which tenant owns the login key; the
     * tenant login itself continues in performTenantLogin.
     */
    private void unifiedLogin() {
        String loginKey = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Both values are trimmed first, so input made only of spaces counts as empty.
        if (loginKey.isEmpty() || password.isEmpty()) {
            showStatus("Please enter username and password.", Color.RED);
            return;
        }

        // Disables the button against repeat taps; every failure path below turns it back on, and
        // a successful login leaves this screen.
        setLoginLoading(true);

        Map<String, Object> resolverBody = new HashMap<>();
        resolverBody.put("login_key", loginKey);

        // A fresh central client is built here because mobileApi may already point at a tenant
        // from an earlier attempt.
        MobileApi centralApi = ApiClient.getCentralClient().create(MobileApi.class);

        centralApi.resolveOlterasAccount(resolverBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rawResponse = getResponseText(response);
                    JSONObject json = new JSONObject(rawResponse);

                    // getResponseText hands over the error body on a non-2xx reply, so the
                    // server's own message is shown when it has one.
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        setLoginLoading(false);

                        showStatus(
                                json.optString("message", "Customer account not found."),
                                Color.RED
                        );

                        return;
                    }

                    JSONObject tenant = json.optJSONObject("tenant");

                    if (tenant == null) {
                        setLoginLoading(false);
                        showStatus("Tenant information is missing.", Color.RED);
                        return;
                    }

                    // A missing tenant_id reads as 0 and, like an empty subdomain or base URL,
                    // stops the login before any tenant call.
                    int tenantId = tenant.optInt("tenant_id", 0);
                    String tenantSubdomain = tenant.optString("subdomain", "").trim();
                    String tenantBaseUrl = tenant.optString("base_url", "").trim();

                    if (tenantId <= 0 || tenantSubdomain.isEmpty() || tenantBaseUrl.isEmpty()) {
                        setLoginLoading(false);
                        showStatus("Invalid tenant information.", Color.RED);
                        return;
                    }

                    // The tenant URL is set before ApiClient.getClient() builds the new mobileApi,
                    // which then serves the login and the device registration.
                    ApiClient.setTenantBaseUrl(tenantBaseUrl);
                    mobileApi = ApiClient.getClient().create(MobileApi.class);

                    performTenantLogin(
                            loginKey,
                            password,
                            tenantId,
                            tenantSubdomain,
                            tenantBaseUrl
                    );
                } catch (Exception e) {
                    setLoginLoading(false);
                    // Catches JSON parse errors and anything thrown while starting the tenant
                    // login, and re-enables the button.
                    showStatus("Account resolver error: " + e.getMessage(), Color.RED);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                setLoginLoading(false);
                // Guards against a null throwable or message so the status line always has text.
                String reason = t == null || t.getMessage() == null
                        ? "Connection error"
                        : t.getMessage();

                showStatus("Unable to connect to Olteras: " + reason, Color.RED);
            }
        });
    }

    /**
     * Gets a Firebase messaging token, then posts the credentials to the tenant; no login request
     * is sent without a non-empty token.
     */
    private void performTenantLogin(
            String loginKey,
            String password,
            int tenantId,
            String tenantSubdomain,
            String tenantBaseUrl
    ) {
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        setLoginLoading(false);

                        String message = task.getException() == null || task.getException().getMessage() == null
                                ? "Unknown Firebase error"
                                : task.getException().getMessage();

                        showStatus("FCM token failed: " + message, Color.RED);
                        return;
                    }

                    // A null token result is treated the same as an empty one and rejected below.
                    String fcmToken = task.getResult() == null
                            ? ""
                            : task.getResult().trim();

                    if (fcmToken.isEmpty()) {
                        setLoginLoading(false);
                        showStatus("Firebase token is empty.", Color.RED);
                        return;
                    }

                    Map<String, Object> body = new HashMap<>();
                    // The login key is sent as both login_key and username, and the device id as
                    // both device_uuid and device_id.
                    body.put("login_key", loginKey);
                    body.put("username", loginKey);
                    body.put("password", password);
                    body.put("device_uuid", deviceUuid);
                    body.put("device_id", deviceUuid);
                    body.put("device_name", deviceName);
                    body.put("fcm_token", fcmToken);
                    body.put("platform", "ANDROID");

                    mobileApi.unifiedLogin(body).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Re-enabled before parsing, so the button works again after any
                            // outcome, including a parse exception.
                            setLoginLoading(false);

                            try {
                                String rawResponse = getResponseText(response);
                                JSONObject json = new JSONObject(rawResponse);

                                if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                                    showStatus(
                                            json.optString("message", "Login failed"),
                                            Color.RED
                                    );
                                    return;
                                }

                                // Normalised so that "customer" or " Customer " still matches
                                // CUSTOMER below.
                                String portal = json.optString("portal", "")
                                        .trim()
                                        .toUpperCase();

                                String apiToken = json.optString("token", "").trim();

                                // The token is checked before the portal, so a reply without a
                                // token fails even for a customer account.
                                if (apiToken.isEmpty()) {
                                    showStatus("Login token is missing.", Color.RED);
                                    return;
                                }

                                // Only the CUSTOMER portal continues; any other value, including
                                // an empty one, is refused with a status message.
                                if ("CUSTOMER".equals(portal)) {
                                    processCustomerLogin(
                                            json,
                                            apiToken,
                                            fcmToken,
                                            tenantId,
                                            tenantSubdomain,
                                            tenantBaseUrl
                                    );
                                } else {
                                    showStatus("This account is not a customer account.", Color.RED);
                                }
                            } catch (Exception e) {
                                showStatus("Login response error: " + e.getMessage(), Color.RED);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            setLoginLoading(false);

                            String message = t == null || t.getMessage() == null
                                    ? "Unknown connection error"
                                    : t.getMessage();

                            showStatus("Connection Error: " + message, Color.RED);
                        }
                    });
                });
    }

    /**
     * Stores the tenant and customer session, starts device registration and moves to the customer
     * dashboard; nothing is saved if the customer object is missing.
     */
    private void processCustomerLogin(
            JSONObject json,
            String token,
            String fcmToken,
            int tenantId,
            String tenantSubdomain,
            String tenantBaseUrl
    ) {
        JSONObject customer = json.optJSONObject("customer");

        if (customer == null) {
            showStatus("Customer data missing.", Color.RED);
            return;
        }

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Clearing wipes every key of the previous session, employee or customer, before the new
        // one is written.
        editor.clear();

        editor.putInt("tenant_id", tenantId);
        editor.putString("tenant_subdomain", tenantSubdomain);
        editor.putString("tenant_base_url", tenantBaseUrl);
        // api_url is set to the same tenant base URL as tenant_base_url.
        editor.putString("api_url", tenantBaseUrl);

        putCustomerSession(editor, customer, token, deviceUuid, deviceName);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the dashboard started below can already read them.
        editor.apply();

        // Registration is started without waiting for it; navigation goes ahead whatever the
        // result.
        registerCustomerDevice(token);

        Intent intent = new Intent(this, CustomerDashboardActivity.class);
        // Clearing the task removes this login screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** The customer's session keys, which QuickLoginActivity's customer sign-in stores too. */
    static void putCustomerSession(
            SharedPreferences.Editor editor,
            JSONObject customer,
            String token,
            String deviceUuid,
            String deviceName
    ) {
        // Only writes into the given editor; the caller decides whether to clear it first and must
        // call apply() or commit().
        editor.putString("token", token);
        editor.putString("customer_token", token);
        editor.putString("login_type", "CUSTOMER");
        editor.putString("device_uuid", deviceUuid);
        editor.putString("device_name", deviceName);

        // Missing customer fields fall back to 0, an empty string, or "Customer" for the name.
        editor.putInt("customer_id", customer.optInt("customer_id", 0));
        editor.putString("customer_no", customer.optString("customer_no", ""));
        editor.putString("customer_name", customer.optString("full_name", "Customer"));
        editor.putString("customer_email", customer.optString("email", ""));
        editor.putString("customer_status", customer.optString("status", ""));

        editor.putBoolean("is_logged_in", true);
    }

    private void processEmployeeLogin(JSONObject json, String token, String fcmToken) {
        JSONObject employee = json.optJSONObject("employee");

        if (employee == null) {
            showStatus("Employee data missing.", Color.RED);
            return;
        }

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        editor.putString("api_url", ApiClient.getBaseUrl());
        editor.putString("token", token);
        editor.putString("login_type", "EMPLOYEE");
        editor.putString("device_uuid", deviceUuid);
        editor.putString("device_name", deviceName);

        editor.putInt("employee_id", employee.optInt("employee_id", 0));
        editor.putString("employee_no", employee.optString("employee_no", ""));
        editor.putString("employee_name", employee.optString("full_name", "Employee"));
        editor.putString("employee_email", employee.optString("email", ""));
        editor.putString("position_name", employee.optString("position_name", ""));
        editor.putBoolean("can_use_tech_portal", employee.optBoolean("can_use_tech_portal", false));

        editor.putBoolean("is_logged_in", true);
        editor.apply();

        registerEmployeeDevice(token);

        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the device payload with the session token as a Bearer header; both callbacks are
     * empty, so the outcome has no effect on the login flow.
     */
    private void registerCustomerDevice(String token) {
        Map<String, Object> body = createDevicePayload();

        mobileApi.registerCustomerDevice("Bearer " + token, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    private void registerEmployeeDevice(String token) {
        Map<String, Object> body = createDevicePayload();

        mobileApi.registerEmployeeDevice("Bearer " + token, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * A new map is built on each call, so a caller can add fields without affecting other
     * requests.
     */
    private Map<String, Object> createDevicePayload() {
        Map<String, Object> body = new HashMap<>();
        body.put("device_uuid", deviceUuid);
        body.put("device_name", deviceName);
        return body;
    }

    /**
     * Picks the success body when present, otherwise the error body, so both replies parse the
     * same way; a successful reply with no body and no error body yields a built-in JSON that
     * reads as success false with "Empty server response".
     */
    private String getResponseText(Response<ResponseBody> response) throws Exception {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private void showStatus(String message, int color) {
        txtStatus.setText(message);
        txtStatus.setTextColor(color);
    }

    /**
     * Also swaps the button label, so "Signing in..." shows while a request is in flight.
     */
    private void setLoginLoading(boolean loading) {
        btnLogin.setEnabled(!loading);
        btnLogin.setText(loading ? "Signing in..." : "Login");
    }
}
