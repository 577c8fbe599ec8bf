/*
 * Offers the signed-in customer a loyalty membership and shows the result on the same screen.
 * onCreate styles the window, reads the customer token and opens with the offer panel visible and
 * the success panel hidden. Tapping join posts accepted terms, and the submitting flag blocks
 * further joins, skip, close and back until a handled callback clears it. On success the
 * membership name and a member flag are saved to preferences, and the offer crossfades into the
 * success panel. From there, Start Quest or back leads to CustomerDashboardActivity instead of the
 * previous screen.
 */
package com.dorvizo.employee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerMembershipApplyActivity extends AppCompatActivity {

    private MobileApi mobileApi;

    private String token = "";

    private Call<ResponseBody> applyMembershipCall;

    /**
     * True from the moment the request is sent until a handled callback resets it. While it is
     * true, join, skip, close and back do nothing.
     */
    private boolean submitting = false;
    /**
     * Set only after a successful activation, and it changes what back does.
     */
    private boolean membershipActivated = false;

    private TextView txtClose;
    private TextView txtMembershipTitle;
    private TextView txtMembershipSubtitle;
    private TextView txtSkipMembership;

    private TextView txtSuccessMembershipName;
    private TextView txtSuccessQuestCount;

    private LinearLayout layoutMembershipOffer;
    private LinearLayout layoutMembershipSuccess;

    private Button btnJoinMembership;
    private Button btnStartQuest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Android window-feature request has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setStatusBarColor(getColor(R.color.membership_dark));
        getWindow().setNavigationBarColor(getColor(R.color.membership_dark));

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );

        setContentView(R.layout.activity_customer_membership_apply);

        SharedPreferences prefs = getSharedPreferences("employee_app", Context.MODE_PRIVATE);
        // Prefers the customer-specific token and falls back to the shared "token" key. If both
        // are missing applyMembership refuses with a toast.
        token = prefs.getString("customer_token", prefs.getString("token", ""));

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupClicks();
    }

    private void bindViews() {
        txtClose = findViewById(R.id.txtClose);
        txtMembershipTitle = findViewById(R.id.txtMembershipTitle);
        txtMembershipSubtitle = findViewById(R.id.txtMembershipSubtitle);

        layoutMembershipOffer = findViewById(R.id.layoutMembershipOffer);
        layoutMembershipSuccess = findViewById(R.id.layoutMembershipSuccess);

        btnJoinMembership = findViewById(R.id.btnJoinMembership);
        btnStartQuest = findViewById(R.id.btnStartQuest);
        txtSkipMembership = findViewById(R.id.txtSkipMembership);

        txtSuccessMembershipName = findViewById(R.id.txtSuccessMembershipName);
        txtSuccessQuestCount = findViewById(R.id.txtSuccessQuestCount);

        // Forces the starting state so the success panel appears only through
        // showMembershipSuccess.
        layoutMembershipOffer.setVisibility(View.VISIBLE);
        layoutMembershipSuccess.setVisibility(View.GONE);
    }

    private void setupClicks() {
        txtClose.setOnClickListener(v -> skipMembership());
        txtSkipMembership.setOnClickListener(v -> skipMembership());

        btnJoinMembership.setOnClickListener(v -> applyMembership());

        btnStartQuest.setOnClickListener(v -> {
            Intent i = new Intent(
                    CustomerMembershipApplyActivity.this,
                    CustomerDashboardActivity.class
            );

            // The extra asks the dashboard to open its quests. CLEAR_TOP with SINGLE_TOP reuses an
            // existing dashboard in the task and removes the screens above it.
            i.putExtra("open_membership_quests", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(i);
            finish();
        });
    }

    private void applyMembership() {
        if (submitting) return;

        if (token == null || token.trim().isEmpty()) {
            Toast.makeText(
                    CustomerMembershipApplyActivity.this,
                    "Customer login token is missing.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Setting the flag before enqueueing means taps made while the request runs are ignored.
        submitting = true;
        setJoinLoading(true);

        Map<String, Object> body = new HashMap<>();
        body.put("accepted_terms", true);
        body.put("source", "ANDROID_APP");

        applyMembershipCall = mobileApi.applyCustomerLoyaltyMembership(
                bearerToken(),
                body
        );

        applyMembershipCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cancelled calls and callbacks arriving while the screen is closing stop here
                // before any view is touched.
                if (!canHandleResponse(call)) return;

                // Cleared before parsing so every handled outcome unlocks input. On success the
                // join button stays in its loading look because the offer panel is faded out.
                submitting = false;

                try {
                    JSONObject json = new JSONObject(getResponseText(response));

                    if (!json.optBoolean("success", false)) {
                        setJoinLoading(false);

                        Toast.makeText(
                                CustomerMembershipApplyActivity.this,
                                json.optString("message", "Unable to activate membership."),
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    JSONObject membership = json.optJSONObject("membership");

                    // "Bronze" is used when the membership object or its name is missing.
                    String membershipName = "Bronze";

                    if (membership != null) {
                        membershipName = membership.optString("membership_name", "Bronze");
                    }

                    // A missing count becomes 0, which shows "Your membership is now active!"
                    // instead of a quest count.
                    int assignedQuests = json.optInt("assigned_quests", 0);

                    membershipActivated = true;

                    // The state is saved before the animation starts, so it is stored even if the
                    // screen closes mid-fade.
                    saveMembershipState(membershipName);
                    showMembershipSuccess(membershipName, assignedQuests);

                } catch (Exception e) {
                    setJoinLoading(false);

                    Toast.makeText(
                            CustomerMembershipApplyActivity.this,
                            "Invalid membership response.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandleResponse(call)) return;

                submitting = false;
                setJoinLoading(false);

                Toast.makeText(
                        CustomerMembershipApplyActivity.this,
                        "Unable to connect to server.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    private void showMembershipSuccess(String membershipName, int assignedQuests) {
        // The offer fades out over 220 ms. Its end action swaps the panels, hides close and starts
        // the success panel at alpha 0, so it fades in over 350 ms without a flash.
        layoutMembershipOffer.animate()
                .alpha(0f)
                .setDuration(220)
                .withEndAction(() -> {
                    layoutMembershipOffer.setVisibility(View.GONE);

                    layoutMembershipSuccess.setAlpha(0f);
                    layoutMembershipSuccess.setVisibility(View.VISIBLE);

                    txtClose.setVisibility(View.GONE);

                    txtMembershipTitle.setText("WELCOME!");
                    txtMembershipSubtitle.setText("Your LUMENLINK adventure begins now.");

                    txtSuccessMembershipName.setText(
                            membershipName.toUpperCase() + " MEMBER"
                    );

                    String questText;

                    // For example, 3 gives "3 new quests unlocked!", 1 uses the singular wording,
                    // and 0 or a negative count gives the active message.
                    if (assignedQuests > 1) {
                        questText = assignedQuests + " new quests unlocked!";
                    } else if (assignedQuests == 1) {
                        questText = "1 new quest unlocked!";
                    } else {
                        questText = "Your membership is now active!";
                    }

                    txtSuccessQuestCount.setText(questText);

                    layoutMembershipSuccess.animate()
                            .alpha(1f)
                            .setDuration(350)
                            .start();
                })
                .start();
    }

    private void saveMembershipState(String membershipName) {
        SharedPreferences prefs = getSharedPreferences("employee_app", Context.MODE_PRIVATE);

        // apply writes asynchronously, and the two keys are written together in one edit.
        prefs.edit()
                .putBoolean("customer_is_membership_member", true)
                .putString("customer_membership_name", membershipName)
                .apply();
    }

    /**
     * Skip and close are disabled together with join, so the offer cannot be left from the screen
     * while activating.
     */
    private void setJoinLoading(boolean loading) {
        btnJoinMembership.setEnabled(!loading);
        btnJoinMembership.setAlpha(loading ? 0.65f : 1f);
        btnJoinMembership.setText(loading ? "ACTIVATING MEMBERSHIP..." : "JOIN MEMBERSHIP");

        txtSkipMembership.setEnabled(!loading);
        txtClose.setEnabled(!loading);
    }

    private void skipMembership() {
        // Leaving mid-request is ignored so the outcome is not lost.
        if (submitting) return;

        finish();
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * A missing body yields a synthetic failure JSON, so the caller shows "Empty server response"
     * through its normal failure branch.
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
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while submitting. After activation it goes to the dashboard instead of
        // returning to the screen that opened this one.
        if (submitting) return;

        if (membershipActivated) {
            Intent intent = new Intent(CustomerMembershipApplyActivity.this, CustomerDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes any late callback fail canHandleResponse, so views are not updated
        // after destruction.
        if (applyMembershipCall != null && !applyMembershipCall.isCanceled()) {
            applyMembershipCall.cancel();
        }

        super.onDestroy();
    }
}
