/*
 * Loads and shows a customer's loyalty membership dashboard: level, XP progress, discounts, streak
 * stats, the next tier and a list of quests. On create it reads a saved bearer token, binds views,
 * attaches the quest adapter and starts one asynchronous request; the callback parses the JSON
 * body and switches between loading, member and not-member layouts. Only one request is kept at a
 * time in loyaltyDashboardCall, which is cancelled before each new load and on destroy. Once a
 * member dashboard has loaded, every later resume fetches it again.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerMembershipDashboardActivity extends AppCompatActivity {

    private ImageView imgBack;

    private View layoutLoading;
    private View layoutMember;
    private View layoutNotMember;
    private View layoutNextLevel;

    private TextView txtMembershipName;
    private TextView txtMembershipDescription;
    private TextView txtCurrentLevel;
    private TextView txtCurrentXp;
    private TextView txtXpRemaining;
    private TextView txtMembershipPeriod;
    private TextView txtMonthlyDiscount;
    private TextView txtAnnualReward;

    private TextView txtPaymentStreak;
    private TextView txtWalletStreak;
    private TextView txtReferralCount;
    private TextView txtTotalRewards;

    private TextView txtQuestSummary;
    private TextView txtEmptyQuests;

    private TextView txtNextLevelName;
    private TextView txtNextLevelRequirement;
    private TextView txtNextDiscount;
    private TextView txtNextReward;

    private ProgressBar progressXp;

    private RecyclerView rvQuests;
    private MembershipQuestAdapter questAdapter;

    /**
     * Shared with the adapter by reference, so loads clear and refill this same list instead of
     * replacing it.
     */
    private final List<MembershipQuest> questList = new ArrayList<>();

    private MobileApi mobileApi;
    private String token = "";

    /**
     * Set only after a member dashboard binds without error, so the onResume that follows onCreate
     * does not start a second request, and not-member or error results never trigger reloads on
     * resume.
     */
    private boolean firstLoadCompleted = false;

    /**
     * Groups thousands and keeps two decimals, e.g. 1234.5 becomes "1,234.50" and 0 becomes
     * "0.00".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    /**
     * The latest request, so it can be cancelled before a reload or when the activity is
     * destroyed.
     */
    private Call<ResponseBody> loyaltyDashboardCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_membership_dashboard);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Prefers "customer_token", falls back to "token", and ends as an empty string when
        // neither is saved.
        token = prefs.getString("customer_token", prefs.getString("token", ""));

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupQuestList();

        imgBack.setOnClickListener(v -> finish());

        loadMembershipDashboard();
    }

    private void bindViews() {
        imgBack = findViewById(R.id.imgBack);

        layoutLoading = findViewById(R.id.layoutLoading);
        layoutMember = findViewById(R.id.layoutMember);
        layoutNotMember = findViewById(R.id.layoutNotMember);
        layoutNextLevel = findViewById(R.id.layoutNextLevel);

        txtMembershipName = findViewById(R.id.txtMembershipName);
        txtMembershipDescription = findViewById(R.id.txtMembershipDescription);
        txtCurrentLevel = findViewById(R.id.txtCurrentLevel);
        txtCurrentXp = findViewById(R.id.txtCurrentXp);
        txtXpRemaining = findViewById(R.id.txtXpRemaining);
        txtMembershipPeriod = findViewById(R.id.txtMembershipPeriod);
        txtMonthlyDiscount = findViewById(R.id.txtMonthlyDiscount);
        txtAnnualReward = findViewById(R.id.txtAnnualReward);

        txtPaymentStreak = findViewById(R.id.txtPaymentStreak);
        txtWalletStreak = findViewById(R.id.txtWalletStreak);
        txtReferralCount = findViewById(R.id.txtReferralCount);
        txtTotalRewards = findViewById(R.id.txtTotalRewards);

        txtQuestSummary = findViewById(R.id.txtQuestSummary);
        txtEmptyQuests = findViewById(R.id.txtEmptyQuests);

        txtNextLevelName = findViewById(R.id.txtNextLevelName);
        txtNextLevelRequirement = findViewById(R.id.txtNextLevelRequirement);
        txtNextDiscount = findViewById(R.id.txtNextDiscount);
        txtNextReward = findViewById(R.id.txtNextReward);

        progressXp = findViewById(R.id.progressXp);
        rvQuests = findViewById(R.id.rvQuests);
    }

    private void setupQuestList() {
        questAdapter = new MembershipQuestAdapter(this, questList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        rvQuests.setLayoutManager(layoutManager);
        // The list does no nested scrolling of its own, and its size is not fixed because the
        // quest count changes with every load.
        rvQuests.setNestedScrollingEnabled(false);
        rvQuests.setHasFixedSize(false);
        rvQuests.setAdapter(questAdapter);
    }

    private void loadMembershipDashboard() {
        // Without a token there is nothing to send, so the screen closes at once.
        if (token == null || token.trim().isEmpty()) {
            Toast.makeText(this, "Customer login session is missing.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Cancelling first means a reload from onResume never leaves two responses racing to fill
        // the same views.
        cancelCall(loyaltyDashboardCall);

        setLoading(true);

        loyaltyDashboardCall = mobileApi.getCustomerLoyaltyDashboard("Bearer " + token);

        loyaltyDashboardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Drops results for cancelled calls or a finishing or destroyed activity, so no
                // views or toasts are touched after the screen is gone.
                if (!canHandleCall(call)) {
                    return;
                }

                // Only hides the loader; setLoading(true) already hid both content layouts, so on
                // the error paths below they stay hidden and only a toast appears.
                setLoading(false);

                try {
                    // Error bodies are parsed too, so a server message in a non-2xx reply still
                    // reaches showError; malformed text throws into the catch below.
                    JSONObject json = new JSONObject(getResponseText(response));

                    // A missing "success" key counts as failure.
                    if (!json.optBoolean("success", false)) {
                        showError(json.optString("message", "Unable to load membership."));
                        return;
                    }

                    boolean isMember = json.optBoolean("is_member", false);

                    if (!isMember) {
                        showNotMemberState();
                        return;
                    }

                    JSONObject membership = json.optJSONObject("membership");
                    JSONObject stats = json.optJSONObject("stats");
                    JSONObject nextLevel = json.optJSONObject("next_level");
                    JSONObject questSummary = json.optJSONObject("quest_summary");
                    JSONArray quests = json.optJSONArray("quests");

                    bindMembershipDashboard(membership, stats, nextLevel, questSummary, quests);
                    firstLoadCompleted = true;

                } catch (Exception e) {
                    // Covers both unreadable bodies and JSON that fails to parse.
                    showError("Invalid loyalty dashboard response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandleCall(call)) {
                    return;
                }

                setLoading(false);
                showError("Unable to connect to the server.");
            }
        });
    }

    /**
     * Each section that is null is skipped, so its views keep whatever text they had before, while
     * the quest list is always rebuilt.
     */
    private void bindMembershipDashboard(JSONObject membership, JSONObject stats, JSONObject nextLevel, JSONObject questSummary, JSONArray quests) {
        showMemberState();

        if (membership != null) {
            // Every field has a fallback, so a partial membership object still fills all views,
            // e.g. a missing level shows "Level 1".
            txtMembershipName.setText(membership.optString("membership_name", "Bronze"));
            txtMembershipDescription.setText(membership.optString("membership_description", ""));

            int currentLevel = membership.optInt("current_level", 1);
            int currentXp = membership.optInt("current_xp", 0);
            int levelTo = membership.optInt("level_to", 100);
            int xpRemaining = membership.optInt("xp_remaining", 0);

            txtCurrentLevel.setText("Level " + currentLevel);
            // For current_xp 40 and level_to 100 this reads "40 / 100 XP".
            txtCurrentXp.setText(currentXp + " / " + levelTo + " XP");
            txtXpRemaining.setText(xpRemaining + " XP Remaining");

            String start = membership.optString("membership_start_date", "");
            String end = membership.optString("membership_end_date", "");
            txtMembershipPeriod.setText(start + " • " + end);

            // A value of 5 shows as "5.00%", using the same two-decimal format as the money
            // amounts.
            txtMonthlyDiscount.setText(moneyFormat.format(membership.optDouble("monthly_discount_percent", 0)) + "%");
            txtAnnualReward.setText("₱" + moneyFormat.format(membership.optDouble("annual_reward_amount", 0)));

            // The bar takes the server's progress_percent directly; it is not worked out from the
            // XP numbers above.
            progressXp.setProgress(membership.optInt("progress_percent", 0));
        }

        if (stats != null) {
            txtPaymentStreak.setText(String.valueOf(stats.optInt("payment_streak", 0)));
            txtWalletStreak.setText(String.valueOf(stats.optInt("wallet_streak", 0)));
            txtReferralCount.setText(String.valueOf(stats.optInt("referral_count", 0)));
            txtTotalRewards.setText("₱" + moneyFormat.format(stats.optDouble("total_rewards", 0)));
        }

        // The next-level card is hidden when "next_level" is absent or not an object.
        if (nextLevel != null) {
            layoutNextLevel.setVisibility(View.VISIBLE);

            txtNextLevelName.setText(nextLevel.optString("membership_name", "-"));
            // The requirement shown is the next level's starting XP, e.g. level_from 500 gives
            // "500 XP".
            txtNextLevelRequirement.setText(nextLevel.optInt("level_from", 0) + " XP");
            txtNextDiscount.setText(moneyFormat.format(nextLevel.optDouble("monthly_discount_percent", 0)) + "%");
            txtNextReward.setText("₱" + moneyFormat.format(nextLevel.optDouble("annual_reward_amount", 0)));
        } else {
            layoutNextLevel.setVisibility(View.GONE);
        }

        if (questSummary != null) {
            int completed = questSummary.optInt("completed", 0);
            int total = questSummary.optInt("total", 0);
            // For completed 2 and total 5 this reads "2/5 Completed".
            txtQuestSummary.setText(completed + "/" + total + " Completed");
        }

        // Clearing first makes a reload replace the old quests instead of appending to them.
        questList.clear();

        if (quests != null) {
            for (int i = 0; i < quests.length(); i++) {
                JSONObject item = quests.optJSONObject(i);

                // Entries that are not JSON objects are skipped without error.
                if (item == null) {
                    continue;
                }

                MembershipQuest quest = new MembershipQuest();
                // These reads have no fallback, so missing ints become 0, missing strings become
                // "" and a missing reward_value becomes NaN.
                quest.customerQuestId = item.optInt("customer_quest_id");
                quest.questId = item.optInt("quest_id");
                quest.questName = item.optString("quest_name");
                quest.questDescription = item.optString("quest_description");
                quest.currentValue = item.optInt("current_value");
                quest.requiredValue = item.optInt("required_value");
                quest.progress = item.optInt("progress");
                quest.completed = item.optBoolean("completed");
                quest.claimable = item.optBoolean("claimable");
                quest.rewardType = item.optString("reward_type");
                quest.rewardValue = item.optDouble("reward_value");

                questList.add(quest);
            }
        }

        // A full refresh, since the whole list may have changed.
        questAdapter.notifyDataSetChanged();

        // With no quests the list is hidden and the empty-state text is shown.
        boolean hasQuests = !questList.isEmpty();
        rvQuests.setVisibility(hasQuests ? View.VISIBLE : View.GONE);
        txtEmptyQuests.setVisibility(hasQuests ? View.GONE : View.VISIBLE);
    }

    /**
     * Passing false only hides the loader; the caller then picks which content layout to show.
     */
    private void setLoading(boolean isLoading) {
        layoutLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        if (isLoading) {
            layoutMember.setVisibility(View.GONE);
            layoutNotMember.setVisibility(View.GONE);
        }
    }

    private void showMemberState() {
        layoutLoading.setVisibility(View.GONE);
        layoutMember.setVisibility(View.VISIBLE);
        layoutNotMember.setVisibility(View.GONE);
    }

    private void showNotMemberState() {
        layoutLoading.setVisibility(View.GONE);
        layoutMember.setVisibility(View.GONE);
        layoutNotMember.setVisibility(View.VISIBLE);

        // Clears quests left from an earlier member load so the adapter holds no stale rows.
        questList.clear();
        questAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the success body when present, otherwise the error body, otherwise a fixed JSON string
     * that parses as a failure and shows "Empty server response.".
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false,\"message\":\"Empty server response.\"}";
    }

    /**
     * The call must exist, not be cancelled, and belong to an activity that is neither finishing
     * nor destroyed.
     */
    private boolean canHandleCall(Call<ResponseBody> call) {
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    /**
     * Skips null calls and calls already cancelled.
     */
    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the data when returning to the screen, but only after a first member load has
        // succeeded.
        if (firstLoadCompleted) {
            loadMembershipDashboard();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the pending callback from updating a destroyed activity.
        cancelCall(loyaltyDashboardCall);
        super.onDestroy();
    }
}
