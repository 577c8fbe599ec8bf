/*
 * Shows the signed-in employee's digital ID as a two-page pager. onCreate reads the saved session
 * token, builds the API client, wires the back button and starts loadDigitalId. loadDigitalId
 * requests the card data with the token as a bearer header. The callback checks the HTTP status,
 * the JSON "success" flag and the nested id_card front and back objects, and writes a status line
 * to txtMessage for each failure. On success it hands id_card to DigitalIdPagerAdapter and links
 * the dot indicator, and the pending call is held in digitalIdCall so a new load or onDestroy can
 * cancel it.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import me.relex.circleindicator.CircleIndicator3;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DigitalIdActivity extends AppCompatActivity {

    private static final String TAG = "DIGITAL_ID";

    private ImageButton btnBack;
    private TextView txtMessage;

    private ViewPager2 viewPager;
    private CircleIndicator3 indicator;

    private String token = "";
    private MobileApi mobileApi;
    /**
     * Holds the current request so it can be cancelled when a newer load starts or the activity is
     * destroyed.
     */
    private Call<ResponseBody> digitalIdCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_id);

        btnBack = findViewById(R.id.btnBack);
        txtMessage = findViewById(R.id.txtMessage);

        viewPager = findViewById(R.id.viewPager);
        indicator = findViewById(R.id.indicator);

        SharedPreferences sharedPreferences =
                getSharedPreferences("employee_app", MODE_PRIVATE);

        // A missing key yields an empty string, which loadDigitalId treats as an expired session.
        token = sharedPreferences.getString("token", "");
        mobileApi = ApiClient.getClient().create(MobileApi.class);

        btnBack.setOnClickListener(view -> finish());

        loadDigitalId();
    }

    private void loadDigitalId() {
        // Without a token no request is sent, and the pager stays empty.
        if (token == null || token.trim().isEmpty()) {
            txtMessage.setText("Session expired. Please login again.");
            return;
        }

        // Cancelling the older call makes its callback return early at the isCanceled check, so
        // only the newest response reaches the views.
        if (digitalIdCall != null) {
            digitalIdCall.cancel();
        }

        txtMessage.setText("Loading digital ID...");
        // Drops pages from a previous load so old card images are not shown while loading.
        viewPager.setAdapter(null);

        digitalIdCall = mobileApi.getEmployeeDigitalId("Bearer " + token.trim());

        digitalIdCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Skips view updates once the call is outdated or the activity is closing.
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                try {
                    // Error responses carry a body too; it is read so the server's own "message"
                    // can be shown below. string() reads the whole body once.
                    ResponseBody body = response.isSuccessful()
                            ? response.body()
                            : response.errorBody();

                    String responseText = body != null ? body.string() : "";

                    Log.d(TAG, "HTTP: " + response.code());
                    Log.d(TAG, "RESPONSE: " + responseText);

                    // A 401 is answered before any JSON parsing, so its body content does not
                    // matter.
                    if (response.code() == 401) {
                        txtMessage.setText("Session expired. Please login again.");
                        return;
                    }

                    if (responseText.trim().isEmpty()) {
                        txtMessage.setText("Empty response from server.");
                        return;
                    }

                    JSONObject root = new JSONObject(responseText);

                    // A 2xx reply still fails when "success" is absent or false; the server's
                    // message is shown, or a fixed fallback.
                    if (!response.isSuccessful() || !root.optBoolean("success", false)) {
                        txtMessage.setText(root.optString("message", "Unable to load digital ID."));
                        return;
                    }

                    JSONObject idCard = root.optJSONObject("id_card");

                    if (idCard == null) {
                        txtMessage.setText("Digital ID data is missing.");
                        return;
                    }

                    JSONObject front = idCard.optJSONObject("front");
                    JSONObject back = idCard.optJSONObject("back");

                    // Both sides are required here, although the adapter would fill a missing side
                    // with an empty object showing only dashes.
                    if (front == null || back == null) {
                        txtMessage.setText("Front or back ID data is missing.");
                        return;
                    }

                    Log.d(TAG, "PHOTO: " + front.optString("photo_url", ""));
                    Log.d(TAG, "LOGO: " + front.optString("company_logo_url", ""));
                    Log.d(TAG, "HR SIGNATURE: " + back.optString("authorized_signature_url", ""));
                    Log.d(TAG, "EMPLOYEE SIGNATURE: " + back.optString("employee_signature_url", ""));

                    DigitalIdPagerAdapter adapter =
                            new DigitalIdPagerAdapter(DigitalIdActivity.this, idCard);

                    viewPager.setAdapter(adapter);
                    // Starts on the front page without a scroll animation.
                    viewPager.setCurrentItem(0, false);

                    // Linked after the adapter is set so the indicator draws one dot per page, two
                    // here.
                    indicator.setViewPager(viewPager);

                    txtMessage.setText("");

                } catch (Exception exception) {
                    Log.e(TAG, "DIGITAL ID ERROR", exception);
                    txtMessage.setText("Invalid digital ID response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                Log.e(TAG, "API FAILURE", throwable);
                txtMessage.setText("Connection failed. Check your internet connection.");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the pending callback from touching the views of a destroyed activity.
        if (digitalIdCall != null) {
            digitalIdCall.cancel();
        }

        super.onDestroy();
    }
}
