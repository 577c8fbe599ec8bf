/*
 * The screen runs in two network steps: onCreate reads the token, binds views, registers the
 * picker and wires the buttons, then loadFormData fetches the plans and bindPlans fills the
 * spinner and the parallel planCodes list. submitReferral checks the fields in a fixed order,
 * reads both pictures into memory, sends everything in one multipart call, and closes the screen
 * when the server reports success. formCall and submitCall are cancelled before they are replaced
 * and again in onDestroy, and canHandle drops any reply from a cancelled call or a closing screen.
 * The submitting flag and the disabled buttons together stop a second submission and leaving
 * mid-send.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The referral agent's form: a new customer's name, contact number, address and plan (the choices
 * come from the server), with pictures of their government ID and NBI clearance, sent as one
 * multipart request. Both the customer dashboard and the employee agent dashboard open it, so the
 * customer token is preferred and the generic "token" is the fallback.
 */
public class CustomerAgentReferralActivity extends AppCompatActivity {

    /**
     * Built once in onCreate from ApiClient.getClient, so both calls go to the tenant base URL
     * that was current when the screen opened.
     */
    private MobileApi mobileApi;
    private String token = "";

    private Button btnBack, btnGovernmentId, btnNbiClearance, btnSubmitReferral;
    private EditText etFullName, etContactNo, etAddress;
    private Spinner spPlan;
    private TextView txtGovernmentId, txtNbiClearance, txtStatus;

    /**
     * Kept index-aligned with the spinner labels, so a spinner position is also an index into this
     * list.
     */
    private final List<String> planCodes = new ArrayList<>();
    /**
     * Each stays null until its picture is picked; both must be set before submitReferral sends
     * anything.
     */
    private Uri governmentIdUri, nbiClearanceUri;
    /**
     * Which picture the open gallery pick is for: true for the government ID, false for the NBI
     * clearance.
     */
    private boolean pickingGovernmentId = true;
    private ActivityResultLauncher<String> imagePicker;

    /**
     * The in-flight calls, kept so a reload, a resubmission or onDestroy can cancel them and
     * silence their callbacks.
     */
    private Call<ResponseBody> formCall, submitCall;
    /**
     * True from the moment the referral is sent until any reply or failure arrives.
     */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_agent_referral);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Tries customer_token first, then the generic token, then an empty string.
        token = prefs.getString("customer_token", prefs.getString("token", ""));

        // A blank token ends the screen before any view is bound; the return keeps the rest of
        // onCreate from running on a finishing activity.
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Login token is missing.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        // The launcher is registered here in onCreate because AndroidX requires
        // registerForActivityResult to be called before the activity is started.
        setupImagePicker();
        setupClicks();
        loadFormData();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        etFullName = findViewById(R.id.etFullName);
        etContactNo = findViewById(R.id.etContactNo);
        etAddress = findViewById(R.id.etAddress);
        spPlan = findViewById(R.id.spPlan);
        btnGovernmentId = findViewById(R.id.btnGovernmentId);
        txtGovernmentId = findViewById(R.id.txtGovernmentId);
        btnNbiClearance = findViewById(R.id.btnNbiClearance);
        txtNbiClearance = findViewById(R.id.txtNbiClearance);
        txtStatus = findViewById(R.id.txtStatus);
        btnSubmitReferral = findViewById(R.id.btnSubmitReferral);
    }

    private void setupImagePicker() {
        // One launcher serves both buttons; pickingGovernmentId, set just before launch, decides
        // which slot the returned picture fills.
        imagePicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // Backing out of the picker returns null and keeps the earlier choice.
                    if (uri == null) return;

                    if (pickingGovernmentId) {
                        governmentIdUri = uri;
                        // The label shows the content URI's last path segment, which need not be
                        // the file's display name.
                        txtGovernmentId.setText("Selected: " + uri.getLastPathSegment());
                    } else {
                        nbiClearanceUri = uri;
                        txtNbiClearance.setText("Selected: " + uri.getLastPathSegment());
                    }
                }
        );
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> {
            // Back is ignored while a referral is being sent, matching the disabled button.
            if (!submitting) finish();
        });

        btnGovernmentId.setOnClickListener(v -> {
            pickingGovernmentId = true;
            imagePicker.launch("image/*");
        });

        btnNbiClearance.setOnClickListener(v -> {
            pickingGovernmentId = false;
            imagePicker.launch("image/*");
        });

        btnSubmitReferral.setOnClickListener(v -> submitReferral());
    }

    private void loadFormData() {
        showStatus("Loading plans...", true);
        // Cancelling an earlier load makes canHandle reject its late reply, so only the newest
        // plan list is bound.
        cancelCall(formCall);

        formCall = mobileApi.getCustomerAgentFormData(bearerToken());
        formCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                try {
                    // The body is parsed before the 401 check, so a 401 whose body is not JSON
                    // lands in the catch below and shows the invalid-response message.
                    JSONObject json = new JSONObject(getResponseText(response));

                    if (response.code() == 401) {
                        sessionExpired();
                        return;
                    }

                    // A missing success field counts as failure; the server's message is shown if
                    // present, otherwise the default text.
                    if (!json.optBoolean("success", false)) {
                        showStatus(json.optString("message", "Unable to load the referral form."), false);
                        return;
                    }

                    // A missing plans array arrives as null, which bindPlans turns into an empty
                    // spinner and a "No plans available." status.
                    bindPlans(json.optJSONArray("plans"));
                } catch (Exception e) {
                    showStatus("Invalid referral form response.", false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                showStatus("Referral form error: " + safeMessage(t), false);
            }
        });
    }

    /**
     * Each plan shows as "name • ₱fee / month"; its plan_code, kept at the same position, is what
     * the referral sends.
     */
    private void bindPlans(JSONArray plans) {
        planCodes.clear();
        List<String> labels = new ArrayList<>();

        // A null array makes the loop run zero times.
        for (int i = 0; plans != null && i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            // Entries that are not objects or have no plan_code are skipped in both lists, so
            // labels and codes stay at the same positions.
            if (plan == null || plan.optString("plan_code", "").isEmpty()) continue;

            planCodes.add(plan.optString("plan_code"));
            // Locale.US gives comma grouping and no decimals; for example plan_name "Fiber 50"
            // with monthly_fee 1499.5 becomes "Fiber 50 • ₱1,500 / month". A missing name falls
            // back to the code and a missing fee shows ₱0.
            labels.add(plan.optString("plan_name", plan.optString("plan_code"))
                    + " • ₱" + String.format(Locale.US, "%,.0f", plan.optDouble("monthly_fee", 0)) + " / month");
        }

        // With no labels the spinner has no selection, so getSelectedItemPosition returns -1 and
        // the plan check in submitReferral fails.
        spPlan.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));

        if (planCodes.isEmpty()) {
            showStatus("No plans available.", false);
        } else {
            hideStatus();
        }
    }

    private void submitReferral() {
        // Drops taps that arrive after a send has started but before the buttons were redrawn as
        // disabled.
        if (submitting) return;

        String fullName = etFullName.getText().toString().trim();
        String contactNo = etContactNo.getText().toString().trim();
        String address = etAddress.getText().toString().trim();
        int planIndex = spPlan.getSelectedItemPosition();

        // Checks run in order (name, contact, address, plan, pictures); the first failure marks or
        // reports that input and stops.
        if (fullName.isEmpty()) {
            etFullName.setError("Enter the customer's full name.");
            etFullName.requestFocus();
            return;
        }

        if (contactNo.isEmpty()) {
            etContactNo.setError("Enter the contact number.");
            etContactNo.requestFocus();
            return;
        }

        if (address.isEmpty()) {
            etAddress.setError("Enter the installation address.");
            etAddress.requestFocus();
            return;
        }

        // Rejects -1 from an empty spinner and any position past the current planCodes list.
        if (planIndex < 0 || planIndex >= planCodes.size()) {
            showStatus("Please select a plan.", false);
            return;
        }

        if (governmentIdUri == null || nbiClearanceUri == null) {
            showStatus("Please attach the government ID and the NBI clearance.", false);
            return;
        }

        // Each text field goes as its own text/plain part under the name the server reads.
        Map<String, RequestBody> fields = new HashMap<>();
        fields.put("full_name", text(fullName));
        fields.put("contact_no", text(contactNo));
        fields.put("address", text(address));
        fields.put("plan_code", text(planCodes.get(planIndex)));

        MultipartBody.Part governmentId;
        MultipartBody.Part nbiClearance;

        // Both pictures are read whole before the call is built, so if either cannot be read
        // nothing is sent.
        try {
            governmentId = imagePart("government_id_image", governmentIdUri);
            nbiClearance = imagePart("nbi_clearance_image", nbiClearanceUri);
        } catch (IOException e) {
            showStatus("Unable to read the selected image.", false);
            return;
        }

        // Buttons are disabled before enqueue, so no second tap can start a parallel send.
        setSubmitting(true);
        hideStatus();
        cancelCall(submitCall);

        submitCall = mobileApi.submitCustomerAgentReferral(bearerToken(), fields, governmentId, nbiClearance);
        submitCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                // The form is re-enabled before the reply is parsed, so every outcome (401, error
                // message, bad JSON or success) leaves it usable.
                setSubmitting(false);

                try {
                    JSONObject json = new JSONObject(getResponseText(response));

                    if (response.code() == 401) {
                        sessionExpired();
                        return;
                    }

                    if (!json.optBoolean("success", false)) {
                        showStatus(json.optString("message", "Referral failed."), false);
                        return;
                    }

                    Toast.makeText(
                            CustomerAgentReferralActivity.this,
                            json.optString("message", "Referral submitted."),
                            Toast.LENGTH_LONG
                    ).show();
                    // On success the screen closes and returns to whichever dashboard opened it.
                    finish();
                } catch (Exception e) {
                    showStatus("Invalid referral response.", false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                setSubmitting(false);
                showStatus("Referral error: " + safeMessage(t), false);
            }
        });
    }

    private RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * Reads the picked picture whole and sends it under the form name, typed as the content
     * resolver reports it (image/jpeg when unknown).
     */
    private MultipartBody.Part imagePart(String name, Uri uri) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (InputStream input = getContentResolver().openInputStream(uri)) {
            // openInputStream may return null for a URI with no data; this is treated like a read
            // error.
            if (input == null) throw new IOException("No image data.");

            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }

        String type = getContentResolver().getType(uri);

        // The file name is always the part name plus .jpg while the type comes from the resolver;
        // a PNG picked for the ID goes as government_id_image.jpg typed image/png.
        return MultipartBody.Part.createFormData(
                name,
                name + ".jpg",
                RequestBody.create(MediaType.parse(type == null ? "image/jpeg" : type), bytes.toByteArray())
        );
    }

    /**
     * All four buttons are switched together, and the submit label shows the state.
     */
    private void setSubmitting(boolean value) {
        submitting = value;

        btnBack.setEnabled(!value);
        btnGovernmentId.setEnabled(!value);
        btnNbiClearance.setEnabled(!value);
        btnSubmitReferral.setEnabled(!value);
        btnSubmitReferral.setText(value ? "Submitting..." : "Submit Referral");
    }

    private void showStatus(String message, boolean info) {
        txtStatus.setVisibility(View.VISIBLE);
        txtStatus.setText(message);
        // Gray for progress messages such as loading, red for errors.
        txtStatus.setTextColor(Color.parseColor(info ? "#64748B" : "#DC2626"));
    }

    private void hideStatus() {
        txtStatus.setVisibility(View.GONE);
        txtStatus.setText("");
    }

    private void sessionExpired() {
        Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
        finish();
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    private String getResponseText(Response<ResponseBody> response) throws IOException {
        // Prefers the success body, then the error body, then a built-in failure JSON, so callers
        // always have text to parse.
        if (response.isSuccessful() && response.body() != null) return response.body().string();
        if (response.errorBody() != null) return response.errorBody().string();
        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private boolean canHandle(Call<ResponseBody> call) {
        // A null or cancelled call, or a screen that is finishing or destroyed, means its reply
        // must not touch the views.
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private String safeMessage(Throwable throwable) {
        // A null, empty or blank message becomes "Unknown error".
        if (throwable == null || throwable.getMessage() == null || throwable.getMessage().trim().isEmpty()) {
            return "Unknown error";
        }

        return throwable.getMessage();
    }

    @Override
    protected void onDestroy() {
        // Cancelling both calls here keeps their callbacks from running against a destroyed
        // screen.
        cancelCall(formCall);
        cancelCall(submitCall);
        super.onDestroy();
    }
}
