/*
 * Shows app, company, support, social and legal details that are fetched from the server in one
 * authenticated call. onCreate reads a saved token, builds the API service, binds the views, wires
 * the click handlers and then starts loadAbout. The handlers read URL, email and phone fields that
 * stay empty until bindData fills them from the response. getResponseText turns any HTTP result
 * into JSON text, and bindData fills every label through value(). openUrl, sendEmail and callPhone
 * each check isAvailable before firing an Intent, and status or errors go to txtMessage or a
 * Toast.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutActivity extends AppCompatActivity {

    /**
     * Retrofit service built in onCreate and used only by loadAbout.
     */
    private MobileApi mobileApi;

    /**
     * Session token from the "employee_app" preferences; if none was saved it stays empty and the
     * header sent is just "Bearer ".
     */
    private String token = "";

    /**
     * Raw link targets from the last successful response, read by the click handlers; until
     * bindData sets them they are empty, so an early tap shows a "No ... available" toast instead
     * of launching anything.
     */
    private String websiteUrl = "";
    private String supportEmail = "";
    private String supportPhone = "";
    private String privacyUrl = "";
    private String termsUrl = "";

    /**
     * Social profile links, filled and used the same way as websiteUrl.
     */
    private String facebookUrl = "";
    private String messengerUrl = "";
    private String youtubeUrl = "";
    private String tiktokUrl = "";
    private String instagramUrl = "";
    private String linkedinUrl = "";

    private ImageButton btnBack;

    /**
     * Status line showing loading text, a server or parse error, or nothing once the details are
     * shown.
     */
    private TextView txtMessage;

    private TextView txtAppName;
    private TextView txtDescription;
    private TextView txtVersion;
    private TextView txtBuild;
    private TextView txtReleaseDate;

    private TextView txtDeveloper;
    private TextView txtCompany;
    private TextView txtWebsite;
    private TextView txtAddress;

    private TextView txtSupportEmail;
    private TextView txtSupportPhone;
    private TextView txtOfficeHours;

    private TextView txtFacebook;
    private TextView txtMessenger;
    private TextView txtYoutube;
    private TextView txtTiktok;
    private TextView txtInstagram;
    private TextView txtLinkedin;

    private TextView txtPrivacy;
    private TextView txtTerms;
    private TextView txtCopyright;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        SharedPreferences preferences =
                getSharedPreferences("employee_app", MODE_PRIVATE);

        token = preferences.getString("token", "");

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Views must be found before initializeListeners attaches handlers to them and before
        // loadAbout writes to txtMessage.
        initializeViews();

        initializeListeners();

        loadAbout();
    }

    private void initializeViews() {

        btnBack = findViewById(R.id.btnBack);

        txtMessage = findViewById(R.id.txtMessage);

        txtAppName = findViewById(R.id.txtAppName);
        txtDescription = findViewById(R.id.txtDescription);

        txtVersion = findViewById(R.id.txtVersion);
        txtBuild = findViewById(R.id.txtBuild);
        txtReleaseDate = findViewById(R.id.txtReleaseDate);

        txtDeveloper = findViewById(R.id.txtDeveloper);
        txtCompany = findViewById(R.id.txtCompany);
        txtWebsite = findViewById(R.id.txtWebsite);
        txtAddress = findViewById(R.id.txtAddress);

        txtSupportEmail = findViewById(R.id.txtSupportEmail);
        txtSupportPhone = findViewById(R.id.txtSupportPhone);
        txtOfficeHours = findViewById(R.id.txtOfficeHours);

        txtFacebook = findViewById(R.id.txtFacebook);
        txtMessenger = findViewById(R.id.txtMessenger);
        txtYoutube = findViewById(R.id.txtYoutube);
        txtTiktok = findViewById(R.id.txtTiktok);
        txtInstagram = findViewById(R.id.txtInstagram);
        txtLinkedin = findViewById(R.id.txtLinkedin);

        txtPrivacy = findViewById(R.id.txtPrivacy);
        txtTerms = findViewById(R.id.txtTerms);
        txtCopyright = findViewById(R.id.txtCopyright);
    }

    private void initializeListeners() {

        // Each handler reads its field when tapped rather than when wired, so links that bindData
        // loads later are used without rewiring.
        btnBack.setOnClickListener(view -> finish());

        txtWebsite.setOnClickListener(view -> openUrl(websiteUrl));

        txtSupportEmail.setOnClickListener(view -> sendEmail(supportEmail));

        txtSupportPhone.setOnClickListener(view -> callPhone(supportPhone));

        txtPrivacy.setOnClickListener(view -> openUrl(privacyUrl));

        txtTerms.setOnClickListener(view -> openUrl(termsUrl));

        txtFacebook.setOnClickListener(view -> openUrl(facebookUrl));

        txtMessenger.setOnClickListener(view -> openUrl(messengerUrl));

        txtYoutube.setOnClickListener(view -> openUrl(youtubeUrl));

        txtTiktok.setOnClickListener(view -> openUrl(tiktokUrl));

        txtInstagram.setOnClickListener(view -> openUrl(instagramUrl));

        txtLinkedin.setOnClickListener(view -> openUrl(linkedinUrl));
    }

    private void loadAbout() {

        txtMessage.setText("Loading app information...");

        Call<ResponseBody> call = mobileApi.getAbout(
                "Bearer " + token
        );

        // Retrofit delivers both callbacks on the Android main thread, so views are updated
        // directly.
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {

                // Reading the body or parsing it as JSON can throw, and either case ends in the
                // generic invalid-response message.
                try {

                    String responseText = getResponseText(response);

                    JSONObject jsonObject = new JSONObject(responseText);

                    bindData(jsonObject);

                } catch (Exception exception) {

                    txtMessage.setText("Invalid app information response.");
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable throwable
            ) {

                // Reached on transport problems such as no connection or a timeout; HTTP error
                // codes go to onResponse instead.
                txtMessage.setText("Unable to load app information.");
            }
        });
    }

    /**
     * Returns the body text for successful responses and the error body otherwise, so a server
     * error JSON with its own message still reaches bindData. If neither body exists, it returns a
     * synthetic failure object, which bindData shows as "Empty server response". A body can be
     * read only once, and a read error is thrown to the caller.
     */
    private String getResponseText(
            Response<ResponseBody> response
    ) throws IOException {

        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private void bindData(JSONObject jsonObject) {

        try {

            // A missing or non-boolean success flag counts as failure, so only an explicit true
            // shows data.
            boolean success = jsonObject.optBoolean("success", false);

            if (!success) {

                txtMessage.setText(jsonObject.optString(
                        "message",
                        "Unable to load app information."
                ));

                return;
            }

            // Any section may be absent; an empty object takes its place so every lookup below
            // falls back to empty text and displays "-".
            JSONObject application = jsonObject.optJSONObject("application");
            JSONObject company = jsonObject.optJSONObject("company");
            JSONObject support = jsonObject.optJSONObject("support");
            JSONObject social = jsonObject.optJSONObject("social");
            JSONObject legal = jsonObject.optJSONObject("legal");

            if (application == null) {
                application = new JSONObject();
            }

            if (company == null) {
                company = new JSONObject();
            }

            if (support == null) {
                support = new JSONObject();
            }

            if (social == null) {
                social = new JSONObject();
            }

            if (legal == null) {
                legal = new JSONObject();
            }

            txtAppName.setText(value(application.optString("app_name")));

            txtDescription.setText(value(application.optString("description")));

            txtVersion.setText(value(application.optString("version_name")));

            txtBuild.setText(value(application.optString("build_number")));

            txtReleaseDate.setText(value(application.optString("release_date")));

            txtDeveloper.setText(value(company.optString("developer_name")));

            txtCompany.setText(value(company.optString("company_name")));

            // The raw value is kept for the click handler, while the label gets the display form
            // from value(); both come from the same string.
            websiteUrl = company.optString("website", "");

            txtWebsite.setText(value(websiteUrl));

            txtAddress.setText(value(company.optString("address")));

            supportEmail = support.optString("email", "");

            supportPhone = support.optString("phone", "");

            txtSupportEmail.setText(value(supportEmail));

            txtSupportPhone.setText(value(supportPhone));

            txtOfficeHours.setText(value(support.optString("office_hours")));

            facebookUrl = social.optString("facebook_url", "");
            messengerUrl = social.optString("messenger_url", "");
            youtubeUrl = social.optString("youtube_url", "");
            tiktokUrl = social.optString("tiktok_url", "");
            instagramUrl = social.optString("instagram_url", "");
            linkedinUrl = social.optString("linkedin_url", "");

            txtFacebook.setText(value(facebookUrl));
            txtMessenger.setText(value(messengerUrl));
            txtYoutube.setText(value(youtubeUrl));
            txtTiktok.setText(value(tiktokUrl));
            txtInstagram.setText(value(instagramUrl));
            txtLinkedin.setText(value(linkedinUrl));

            privacyUrl = legal.optString("privacy_policy_url", "");

            termsUrl = legal.optString("terms_url", "");

            txtPrivacy.setText(value(privacyUrl));

            txtTerms.setText(value(termsUrl));

            txtCopyright.setText(value(legal.optString("copyright_text")));

            // Clears the loading text only after every field has been set.
            txtMessage.setText("");

        } catch (Exception exception) {

            txtMessage.setText("Invalid app information response.");
        }
    }

    /**
     * Display form of a server string: null, blank, or the text "null" in any case and with any
     * surrounding spaces becomes "-", and anything else is returned unchanged and untrimmed. For
     * example, " NULL " gives "-", while " 1.2 " stays " 1.2 ".
     */
    private String value(String value) {

        if (value == null) {
            return "-";
        }

        if (value.trim().isEmpty()) {
            return "-";
        }

        if ("null".equalsIgnoreCase(value.trim())) {
            return "-";
        }

        return value;
    }

    /**
     * Opens the link with ACTION_VIEW; if no app can handle it, startActivity throws and a toast
     * is shown instead of a crash.
     */
    private void openUrl(String url) {

        if (!isAvailable(url)) {

            Toast.makeText(
                    AboutActivity.this,
                    "No link available",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        try {

            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
            );

            startActivity(intent);

        } catch (Exception exception) {

            Toast.makeText(
                    AboutActivity.this,
                    "Unable to open link",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * A mailto: URI with ACTION_SENDTO limits the choice to mail apps, and a fixed subject line is
     * filled in.
     */
    private void sendEmail(String email) {

        if (!isAvailable(email)) {

            Toast.makeText(
                    AboutActivity.this,
                    "No email available",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        try {

            Intent intent = new Intent(Intent.ACTION_SENDTO);

            intent.setData(Uri.parse("mailto:" + email));

            intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Octa Payroll Support"
            );

            startActivity(intent);

        } catch (Exception exception) {

            Toast.makeText(
                    AboutActivity.this,
                    "No email application found",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call,
     * so no call permission is needed.
     */
    private void callPhone(String phone) {

        if (!isAvailable(phone)) {

            Toast.makeText(
                    AboutActivity.this,
                    "No phone number available",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        try {

            Intent intent = new Intent(Intent.ACTION_DIAL);

            intent.setData(Uri.parse("tel:" + phone));

            startActivity(intent);

        } catch (Exception exception) {

            Toast.makeText(
                    AboutActivity.this,
                    "Unable to open phone dialer",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Accepts a value unless, after trimming, it is null, blank, "-", or "null" in any case. The
     * "-" check rejects a server value that matches the placeholder value() shows. For example, "
     * - " and "Null" are rejected, while "a@b" is accepted.
     */
    private boolean isAvailable(String value) {

        if (value == null) {
            return false;
        }

        if (value.trim().isEmpty()) {
            return false;
        }

        if ("-".equals(value.trim())) {
            return false;
        }

        if ("null".equalsIgnoreCase(value.trim())) {
            return false;
        }

        return true;
    }
}
