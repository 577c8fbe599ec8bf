/*
 * Runs a password-reset flow as a five-step screen: email entry, an optional account-number step,
 * OTP check, new password, and a completion step. One button drives every step, and the current
 * value of step decides which request handleAction sends. Each request goes through one of three
 * execute methods, which put the screen into a loading state, enqueue a Retrofit call and, on a
 * usable reply, call the next show method. The email, account number, verified OTP and portal are
 * kept in fields between steps and sent again with each later request.
 */
package com.dorvizo.employee;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Step codes stored in step; handleAction and restoreButtonText both switch on them, so a new
     * step needs a case in each.
     */
    private static final int STEP_EMAIL = 1;
    private static final int STEP_ACCOUNT = 2;
    private static final int STEP_OTP = 3;
    private static final int STEP_PASSWORD = 4;
    private static final int STEP_COMPLETED = 5;

    private EditText etEmail;
    private EditText etOtp;
    private EditText etPassword;
    private EditText etConfirmPassword;

    private TextView txtStatus;
    private TextView txtBackLogin;
    private TextView txtTitle;
    private TextView txtSubtitle;

    private Button btnAction;

    private MobileApi mobileApi;
    /**
     * Only the most recent request is held here; each execute method cancels it before starting
     * another, and the callbacks drop results from cancelled calls.
     */
    private Call<ResponseBody> activeCall;

    private int step = STEP_EMAIL;

    /**
     * Values gathered across steps; each later request body repeats them, so they must survive
     * until the password update.
     */
    private String email = "";
    private String accountNo = "";
    private String verifiedOtp = "";
    private String matchedPortal = "";

    /**
     * Set and cleared only by setLoading; while true, button taps are ignored so a second request
     * cannot start mid-flight.
     */
    private boolean requestRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        initializeViews();
        initializeApi();
        initializeActions();

        showEmailStep();
    }

    private void initializeViews() {
        etEmail = findViewById(R.id.et_email);
        etOtp = findViewById(R.id.et_otp);
        etPassword = findViewById(R.id.et_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);

        txtStatus = findViewById(R.id.txt_status);
        txtBackLogin = findViewById(R.id.txt_back_login);
        txtTitle = findViewById(R.id.txt_title);
        txtSubtitle = findViewById(R.id.txt_subtitle);

        btnAction = findViewById(R.id.btn_action);
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeActions() {
        btnAction.setOnClickListener(view -> handleAction());

        txtBackLogin.setOnClickListener(view -> finish());
    }

    /**
     * Sends the request for the current step, or closes the screen once the password has been
     * updated.
     */
    private void handleAction() {
        if (requestRunning) {
            return;
        }

        switch (step) {
            case STEP_EMAIL:
                sendEmailRequest();
                break;

            case STEP_ACCOUNT:
                sendAccountMatchRequest();
                break;

            case STEP_OTP:
                verifyOtp();
                break;

            case STEP_PASSWORD:
                updatePassword();
                break;

            case STEP_COMPLETED:
                finish();
                break;
        }
    }

    /**
     * Clears every value carried between steps, so a fresh attempt sends nothing left over from an
     * earlier one.
     */
    private void showEmailStep() {
        step = STEP_EMAIL;

        email = "";
        accountNo = "";
        verifiedOtp = "";
        matchedPortal = "";

        txtTitle.setText("Forgot Password");
        txtSubtitle.setText("Enter your registered email address.");

        etEmail.setHint("Email Address");
        etEmail.setText("");
        etEmail.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        );

        etEmail.setVisibility(View.VISIBLE);
        etOtp.setVisibility(View.GONE);
        etPassword.setVisibility(View.GONE);
        etConfirmPassword.setVisibility(View.GONE);

        btnAction.setText("SEND OTP");
        btnAction.setEnabled(true);

        txtStatus.setText("");
    }

    /**
     * The trimmed address is stored in the email field before validation, so later steps reuse
     * exactly what was checked.
     */
    private void sendEmailRequest() {
        email = etEmail.getText().toString().trim();

        if (email.isEmpty()) {
            showError("Please enter your email address.");
            etEmail.requestFocus();
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError("Please enter a valid email address.");
            etEmail.requestFocus();
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("email", email);

        executeSendOtp(body, "SEND_EMAIL");
    }

    /**
     * Reached when the server reports several accounts for the email; the same input box is reused
     * to collect an account number.
     */
    private void showAccountNumberStep(String message) {
        step = STEP_ACCOUNT;

        txtTitle.setText("Select Account");
        txtSubtitle.setText(
                "This email is linked to multiple accounts. Enter your Customer No. or Employee No."
        );

        // The box still holds the email text, so it is cleared; the address itself stays in the
        // email field for the next request.
        etEmail.setText("");
        etEmail.setHint("Customer No. or Employee No.");
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT);

        etEmail.setVisibility(View.VISIBLE);
        etOtp.setVisibility(View.GONE);
        etPassword.setVisibility(View.GONE);
        etConfirmPassword.setVisibility(View.GONE);

        btnAction.setText("CONTINUE");
        btnAction.setEnabled(true);

        showWarning(message);
    }

    private void sendAccountMatchRequest() {
        // The account number is read from etEmail because this step reuses that box rather than a
        // separate one.
        accountNo = etEmail.getText().toString().trim();

        if (accountNo.isEmpty()) {
            showError("Please enter your Customer No. or Employee No.");
            etEmail.requestFocus();
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("account_no", accountNo);

        executeSendOtp(body, "MATCH_ACCOUNT");
    }

    private void showOtpStep(String message) {
        step = STEP_OTP;

        txtTitle.setText("Verify OTP");
        txtSubtitle.setText("Enter the 6-digit OTP sent to your registered email.");

        etEmail.setVisibility(View.GONE);
        etOtp.setVisibility(View.VISIBLE);
        etOtp.setText("");
        etPassword.setVisibility(View.GONE);
        etConfirmPassword.setVisibility(View.GONE);

        btnAction.setText("VERIFY OTP");
        btnAction.setEnabled(true);

        showSuccess(message);
    }

    /**
     * Accepts exactly six digits after trimming: " 123456 " passes, while "12345" or "12a456" is
     * rejected before any request is made.
     */
    private void verifyOtp() {
        String otp = etOtp.getText().toString().trim();

        if (!otp.matches("\\d{6}")) {
            showError("Please enter the 6-digit OTP.");
            etOtp.requestFocus();
            return;
        }

        // Kept before the server answers, because the password update must send the same OTP
        // again.
        verifiedOtp = otp;

        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("account_no", accountNo);
        body.put("otp", otp);

        executeVerifyOtp(body);
    }

    private void showPasswordStep(String message) {
        step = STEP_PASSWORD;

        txtTitle.setText("Update Password");
        txtSubtitle.setText("Enter your new password.");

        etEmail.setVisibility(View.GONE);
        etOtp.setVisibility(View.GONE);
        etPassword.setVisibility(View.VISIBLE);
        etConfirmPassword.setVisibility(View.VISIBLE);

        etPassword.setText("");
        etConfirmPassword.setText("");

        btnAction.setText("UPDATE PASSWORD");
        btnAction.setEnabled(true);

        showSuccess(message);
    }

    /**
     * The password is not trimmed, so spaces count toward the length: "abc12" (5 characters)
     * fails, and "abc12 " passes.
     */
    private void updatePassword() {
        String password = etPassword.getText().toString();
        String confirm = etConfirmPassword.getText().toString();

        if (password.length() < 6) {
            showError("Password must be at least 6 characters.");
            etPassword.requestFocus();
            return;
        }

        if (!password.equals(confirm)) {
            showError("Password confirmation does not match.");
            etConfirmPassword.requestFocus();
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("account_no", accountNo);
        body.put("otp", verifiedOtp);
        body.put("password", password);
        body.put("password_confirmation", confirm);

        executePasswordUpdate(body);
    }

    /**
     * Used for both the email step and the account step; requestType tells the reply handler which
     * step sent it.
     */
    private void executeSendOtp(Map<String, Object> body, String requestType) {
        cancelActiveCall();
        setLoading(true);

        activeCall = mobileApi.sendForgotPasswordOtp(body);

        activeCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Skips replies that arrive after the call was cancelled or while the screen is
                // closing, so stale results cannot change the views.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                // Loading is cleared before the reply is read, so restoreButtonText shows the
                // current step's label; a following show method then replaces it with the next
                // step's label.
                setLoading(false);

                try {
                    JSONObject json = parseResponse(response);

                    String code = cleanText(json.optString("code"));
                    String message = cleanText(
                            json.optString("message", "Request failed.")
                    );

                    // Checked before the success flag, so this code moves the user to the account
                    // step even when the HTTP status is an error.
                    if ("MULTIPLE_ACCOUNTS_FOUND".equalsIgnoreCase(code)) {
                        showAccountNumberStep(
                                message.isEmpty()
                                        ? "Multiple accounts found."
                                        : message
                        );

                        return;
                    }

                    // Both conditions are needed: a 200 reply with success false, or an error
                    // status with success true, are both treated as failures.
                    boolean success =
                            response.isSuccessful()
                                    && json.optBoolean("success", false);

                    if (!success) {
                        showError(
                                message.isEmpty()
                                        ? "Unable to send OTP."
                                        : message
                        );

                        return;
                    }

                    // May replace accountNo with the server's value, which is the one sent with
                    // the OTP and password requests.
                    saveReturnedAccountData(json);

                    // The two known request types both lead to the OTP step; any other value
                    // leaves the screen on its current step after saving the data.
                    if (
                            "SEND_EMAIL".equals(requestType)
                                    || "MATCH_ACCOUNT".equals(requestType)
                    ) {
                        showOtpStep(
                                message.isEmpty()
                                        ? "OTP sent successfully."
                                        : message
                        );
                    }
                } catch (Exception exception) {
                    // Catches the exceptions from parseResponse for a missing or empty body and
                    // for text that is not a JSON object.
                    showError("Unable to read server response.");
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable throwable
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                setLoading(false);

                showError(
                        "Unable to connect to the server. "
                                + "Check your internet connection."
                );
            }
        });
    }

    /**
     * A failed check leaves the user on the OTP step with the typed code still in place, so they
     * can correct it and retry.
     */
    private void executeVerifyOtp(Map<String, Object> body) {
        cancelActiveCall();
        setLoading(true);

        activeCall = mobileApi.verifyForgotPasswordOtp(body);

        activeCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                setLoading(false);

                try {
                    JSONObject json = parseResponse(response);

                    boolean success =
                            response.isSuccessful()
                                    && json.optBoolean("success", false);

                    // The fallback text is used only when the key is absent; a literal "null"
                    // becomes empty through cleanText, and the show methods then use their own
                    // defaults.
                    String message = cleanText(
                            json.optString(
                                    "message",
                                    success
                                            ? "OTP verified."
                                            : "OTP verification failed."
                            )
                    );

                    if (!success) {
                        showError(message);
                        return;
                    }

                    saveReturnedAccountData(json);
                    showPasswordStep(message);
                } catch (Exception exception) {
                    showError("Unable to read OTP verification response.");
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable throwable
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                setLoading(false);

                showError(
                        "Unable to verify OTP. "
                                + "Check your internet connection."
                );
            }
        });
    }

    /**
     * The request repeats email, account number and stored OTP together with both password fields.
     */
    private void executePasswordUpdate(Map<String, Object> body) {
        cancelActiveCall();
        setLoading(true);

        activeCall = mobileApi.updateForgotPassword(body);

        activeCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                setLoading(false);

                try {
                    JSONObject json = parseResponse(response);

                    boolean success =
                            response.isSuccessful()
                                    && json.optBoolean("success", false);

                    String message = cleanText(
                            json.optString(
                                    "message",
                                    success
                                            ? "Password updated successfully."
                                            : "Unable to update password."
                            )
                    );

                    if (!success) {
                        showError(message);
                        return;
                    }

                    saveReturnedAccountData(json);
                    showCompletedStep(message);
                } catch (Exception exception) {
                    showError("Unable to read password update response.");
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable throwable
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                setLoading(false);

                showError(
                        "Unable to update password. "
                                + "Check your internet connection."
                );
            }
        });
    }

    /**
     * The subtitle names the portal only when a reply supplied one: "EMPLOYEE_PORTAL" gives
     * "Employee portal password updated successfully.".
     */
    private void showCompletedStep(String message) {
        step = STEP_COMPLETED;

        txtTitle.setText("Password Updated");
        txtSubtitle.setText(
                matchedPortal.isEmpty()
                        ? "You may now return to login."
                        : formatPortalName(matchedPortal)
                        + " password updated successfully."
        );

        etEmail.setVisibility(View.GONE);
        etOtp.setVisibility(View.GONE);
        etPassword.setVisibility(View.GONE);
        etConfirmPassword.setVisibility(View.GONE);

        showSuccess(
                message.isEmpty()
                        ? "Password updated successfully."
                        : message
        );

        btnAction.setText("BACK TO LOGIN");
        btnAction.setEnabled(true);
    }

    /**
     * Reads errorBody for non-2xx replies, so a JSON error message from the server can still be
     * shown.
     */
    private JSONObject parseResponse(Response<ResponseBody> response)
            throws Exception {
        ResponseBody responseBody =
                response.isSuccessful()
                        ? response.body()
                        : response.errorBody();

        if (responseBody == null) {
            throw new Exception("Empty response from server.");
        }

        // string() reads the body stream, so this method is called once per reply.
        String responseText = responseBody.string();

        if (responseText.trim().isEmpty()) {
            throw new Exception("Empty response from server.");
        }

        return new JSONObject(responseText);
    }

    /**
     * Each value is copied only when the reply holds it, so a later reply without these keys keeps
     * the earlier values.
     */
    private void saveReturnedAccountData(JSONObject json) {
        String portal = cleanText(json.optString("portal"));
        String returnedAccountNo = cleanText(json.optString("account_no"));

        if (!portal.isEmpty()) {
            matchedPortal = portal;
        }

        if (!returnedAccountNo.isEmpty()) {
            accountNo = returnedAccountNo;
        }
    }

    /**
     * Locks every input and the button during a request; the button is enabled again only when
     * loading ends.
     */
    private void setLoading(boolean loading) {
        requestRunning = loading;

        btnAction.setEnabled(!loading);
        etEmail.setEnabled(!loading);
        etOtp.setEnabled(!loading);
        etPassword.setEnabled(!loading);
        etConfirmPassword.setEnabled(!loading);

        if (loading) {
            btnAction.setText("PLEASE WAIT...");
            // Clears any earlier message so an old error is not left on screen while the new
            // request runs.
            txtStatus.setText("");
        } else {
            restoreButtonText();
        }
    }

    /**
     * Gives the label that matches the current step; the show methods set the same labels when a
     * step opens.
     */
    private void restoreButtonText() {
        switch (step) {
            case STEP_EMAIL:
                btnAction.setText("SEND OTP");
                break;

            case STEP_ACCOUNT:
                btnAction.setText("CONTINUE");
                break;

            case STEP_OTP:
                btnAction.setText("VERIFY OTP");
                break;

            case STEP_PASSWORD:
                btnAction.setText("UPDATE PASSWORD");
                break;

            case STEP_COMPLETED:
                btnAction.setText("BACK TO LOGIN");
                break;
        }
    }

    /**
     * Null or blank messages are replaced with a default, so the status line is never left empty
     * after a failure.
     */
    private void showError(String message) {
        txtStatus.setText(
                message == null || message.trim().isEmpty()
                        ? "Request failed."
                        : message.trim()
        );

        txtStatus.setTextColor(Color.RED);
    }

    /**
     * Used only on the account step; the amber color sets it apart from errors and success
     * messages.
     */
    private void showWarning(String message) {
        txtStatus.setText(
                message == null || message.trim().isEmpty()
                        ? "Please select your account."
                        : message.trim()
        );

        txtStatus.setTextColor(Color.rgb(180, 83, 9));
    }

    /**
     * Green text; used when a step advances and on completion.
     */
    private void showSuccess(String message) {
        txtStatus.setText(
                message == null || message.trim().isEmpty()
                        ? "Request completed."
                        : message.trim()
        );

        txtStatus.setTextColor(Color.rgb(22, 101, 52));
    }

    /**
     * Normalizes optional JSON text: null, whitespace, and the string "null" in any case all
     * become "", so callers test isEmpty alone.
     */
    private String cleanText(String value) {
        if (
                value == null
                        || value.trim().isEmpty()
                        || value.equalsIgnoreCase("null")
        ) {
            return "";
        }

        return value.trim();
    }

    /**
     * Example: "HR_PORTAL" becomes "hr portal", then "Hr portal"; only the first letter is
     * capitalized.
     */
    private String formatPortalName(String portal) {
        String clean = cleanText(portal)
                .replace("_", " ")
                .toLowerCase();

        if (clean.isEmpty()) {
            return "";
        }

        return Character.toUpperCase(clean.charAt(0))
                + clean.substring(1);
    }

    /**
     * Cancelling makes the callbacks see isCanceled, so results from a replaced request are
     * dropped.
     */
    private void cancelActiveCall() {
        if (activeCall != null) {
            activeCall.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending request before teardown so no callback acts on a destroyed screen.
        cancelActiveCall();
        super.onDestroy();
    }
}
