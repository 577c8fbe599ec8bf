/*
 * Shows the HR contact card for the signed-in employee and lets them dial or email that contact.
 * onCreate binds the views, reads the saved token, builds the API and wires the buttons, then
 * loadHrContact sends an authorized request. Its callback either hands the JSON to bindData or
 * routes a message to showError. These are the two end states: one shows the content layout and
 * fills mobileNo and email, the other hides the layout, clears both fields and disables the
 * buttons. callHr and emailHr act only on those two fields, so they do anything only after a
 * successful bind.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HrContactActivity extends AppCompatActivity {

    private MobileApi mobileApi;
    private ImageButton btnBack;
    private TextView txtName;
    private TextView txtPosition;
    private TextView txtMobile;
    private TextView txtTelephone;
    private TextView txtEmail;
    private TextView txtAddress;
    private TextView txtHours;
    private TextView txtMessage;
    private Button btnCall;
    private Button btnEmail;
    private LinearLayout contentLayout;
    /**
     * Stays empty when no login has stored a token; loadHrContact treats that as an expired
     * session.
     */
    private String token = "";
    /**
     * Cleaned mobile number and email from the last successful bind; showError resets both to
     * empty, which is what callHr and emailHr check.
     */
    private String mobileNo = "";
    private String email = "";
    /**
     * The request in flight, kept so a reload or onDestroy can cancel it before its callback
     * touches the views.
     */
    private Call<ResponseBody> hrContactCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hr_contact);
        initializeViews();
        initializeSession();
        initializeApi();
        initializeActions();
        // Runs last because it needs the views, token and API set up by the calls above.
        loadHrContact();
    }

    private void initializeViews() {
        btnBack = findViewById(R.id.btnBack);
        txtName = findViewById(R.id.txtName);
        txtPosition = findViewById(R.id.txtPosition);
        txtMobile = findViewById(R.id.txtMobile);
        txtTelephone = findViewById(R.id.txtTelephone);
        txtEmail = findViewById(R.id.txtEmail);
        txtAddress = findViewById(R.id.txtAddress);
        txtHours = findViewById(R.id.txtHours);
        txtMessage = findViewById(R.id.txtMessage);
        btnCall = findViewById(R.id.btnCall);
        btnEmail = findViewById(R.id.btnEmail);
        contentLayout = findViewById(R.id.contentLayout);
    }

    private void initializeSession() {
        SharedPreferences prefs = getSharedPreferences(
                "employee_app",
                MODE_PRIVATE
        );
        token = prefs.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeActions() {
        btnBack.setOnClickListener(v -> finish());
        btnCall.setOnClickListener(v -> callHr());
        btnEmail.setOnClickListener(v -> emailHr());
    }

    private void loadHrContact() {
        // A blank token fails fast without any network request.
        if (token == null || token.trim().isEmpty()) {
            showError("Session expired. Please login again.");
            return;
        }

        // Cancelling the earlier request keeps a stale response from overwriting a newer one; its
        // callback sees isCanceled and returns.
        if (hrContactCall != null) {
            hrContactCall.cancel();
        }

        txtMessage.setText("Loading HR contact...");
        txtMessage.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        hrContactCall = mobileApi.getHrContact("Bearer " + token.trim());
        hrContactCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Skips UI work once the call was cancelled or the activity is closing, since the
                // views may no longer be shown.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    // ResponseBody.string() can be read only once, so the text is kept here for
                    // both the error and success paths.
                    String responseText = readResponseText(response);

                    // Checked before the empty-body test, so a 401 with no body still reports an
                    // expired session rather than an empty response.
                    if (response.code() == 401) {
                        showError("Session expired. Please login again.");
                        return;
                    }

                    if (responseText == null || responseText.trim().isEmpty()) {
                        showError("Empty response from server.");
                        return;
                    }

                    // A body that is not JSON, such as an HTML error page, throws here and ends in
                    // the catch below with the invalid-response message instead of a server
                    // message.
                    JSONObject json = new JSONObject(responseText);

                    // Error statuses other than 401 show the server's message field when present.
                    if (!response.isSuccessful()) {
                        showError(
                                json.optString(
                                        "message",
                                        "Unable to load HR contact."
                                )
                        );
                        return;
                    }

                    bindData(json);
                } catch (Exception e) {
                    showError("Invalid HR contact response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                showError(
                        "Unable to connect to the server. "
                                + "Check your internet connection."
                );
            }
        });
    }

    private void bindData(JSONObject json) {
        // A 200 response can still report failure through its success flag, which counts as false
        // when absent.
        if (!json.optBoolean("success", false)) {
            showError(
                    json.optString(
                            "message",
                            "Unable to load HR contact."
                    )
            );
            return;
        }

        JSONObject contact = json.optJSONObject("contact");

        if (contact == null) {
            showError("No HR contact configured.");
            return;
        }

        // A JSON null here comes back from optString as the text null, which cleanValue turns into
        // empty; an empty result disables the matching button below.
        mobileNo = cleanValue(contact.optString("mobile_no"));
        email = cleanValue(contact.optString("email"));

        txtName.setText(
                valueOrDefault(
                        contact.optString("full_name"),
                        "HR Department"
                )
        );
        txtPosition.setText(
                valueOrDefault(
                        contact.optString("position"),
                        "Human Resources"
                )
        );
        // Each row puts a label above the value, with a dash when the value is blank; name and
        // position use fixed fallbacks instead.
        txtMobile.setText("Mobile\n" + valueOrDash(mobileNo));
        txtTelephone.setText(
                "Telephone\n"
                        + valueOrDash(contact.optString("telephone_no"))
        );
        txtEmail.setText("Email\n" + valueOrDash(email));
        txtAddress.setText(
                "Office Address\n"
                        + valueOrDash(contact.optString("office_address"))
        );
        txtHours.setText(
                "Office Hours\n"
                        + valueOrDash(contact.optString("office_hours"))
        );

        btnCall.setEnabled(!mobileNo.isEmpty());
        btnEmail.setEnabled(!email.isEmpty());

        txtMessage.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Successful responses carry their text in body(), error statuses in errorBody(); a missing
     * body yields an empty string, which onResponse reports as an empty response.
     */
    private String readResponseText(Response<ResponseBody> response)
            throws java.io.IOException {
        ResponseBody body = response.isSuccessful()
                ? response.body()
                : response.errorBody();

        if (body == null) {
            return "";
        }

        return body.string();
    }

    private void callHr() {
        if (mobileNo.isEmpty()) {
            Toast.makeText(
                    this,
                    "No mobile number available.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed; Uri.encode turns characters such as + and spaces into %2B and %20 so the number
        // survives parsing. startActivity throws when no app handles the intent, and the catch
        // turns that into a toast.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + Uri.encode(mobileNo)));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Unable to open phone dialer.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void emailHr() {
        if (email.isEmpty()) {
            Toast.makeText(
                    this,
                    "No email available.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // ACTION_SENDTO with a mailto address goes only to apps that handle mailto, with the
        // subject pre-filled. If none is installed, startActivity throws and the catch shows a
        // toast.
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + Uri.encode(email)));
            intent.putExtra(Intent.EXTRA_SUBJECT, "HR Inquiry");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "No email application is available.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Treats null, blank and the literal text null in any case as empty, and trims everything
     * else.
     */
    private String cleanValue(String value) {
        if (value == null
                || value.trim().isEmpty()
                || value.equalsIgnoreCase("null")) {
            return "";
        }

        return value.trim();
    }

    private String valueOrDash(String value) {
        String clean = cleanValue(value);
        return clean.isEmpty() ? "-" : clean;
    }

    private String valueOrDefault(String value, String fallback) {
        String clean = cleanValue(value);
        return clean.isEmpty() ? fallback : clean;
    }

    /**
     * Clears the contact fields as well as disabling the buttons, so a later tap cannot act on
     * data from an earlier load. A blank message falls back to the generic one.
     */
    private void showError(String message) {
        mobileNo = "";
        email = "";
        btnCall.setEnabled(false);
        btnEmail.setEnabled(false);
        txtMessage.setText(
                message == null || message.trim().isEmpty()
                        ? "Unable to load HR contact."
                        : message.trim()
        );
        txtMessage.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the callback from running against a destroyed activity.
        if (hrContactCall != null) {
            hrContactCall.cancel();
        }
        super.onDestroy();
    }
}
