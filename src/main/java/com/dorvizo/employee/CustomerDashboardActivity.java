/*
 * Runs the customer home screen. It reads a saved login token, sends it as a bearer header on each
 * server request, and fills in the greeting, the wallet and payout balances and the auto-deduct
 * button from the dashboard response. On create it starts a five-second carousel that moves an ad
 * card and a plan card together, and it asks whether a service contract needs signing. If signing
 * is needed, a full-screen overlay with the contract, a checkbox and a signature pad blocks the
 * screen and the back key; otherwise it goes on to check whether to offer a membership popup. Each
 * request kind is held in its own field, so a repeat request cancels the earlier one, and
 * callbacks pass canHandleResponse first so results from cancelled calls or a closing screen are
 * dropped.
 */
package com.dorvizo.employee;

import com.dorvizo.employee.CustomerContractActivity.SignatureView;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The tab row, bottom bar and action buttons open other customer screens. The remaining state
 * belongs to the network calls, the contract overlay and the two carousels.
 */
public class CustomerDashboardActivity extends AppCompatActivity {

    private TextView txtHello, txtWalletBalance, txtPayoutBalance;

    private ScrollView scrollMain;
    private FrameLayout bottomNavArea;
    private ImageView btnProfile, btnNotif;

    private TextView tabWallet, tabBills, tabAgent, tabContract, tabHistory;
    private TextView navHome, navBills, navAgent, navMore;
    private ImageView navCamera;

    private TextView btnCashOut, btnTopup, btnTransfer, btnAuto;

    /**
     * Scroll offset from the previous scroll event, compared with the new offset to decide whether
     * the bottom bar hides or shows.
     */
    private int lastScrollY = 0;
    /**
     * True while the bottom bar is slid out, so hide and show each run once per change of scroll
     * direction.
     */
    private boolean navHidden = false;

    private MobileApi mobileApi;
    /**
     * Empty when no token is saved; loadDashboard, loadServiceContract, toggleAutoDeduct and
     * onResume each test for this before calling the server.
     */
    private String token = "";

    /**
     * The latest call of each kind is kept so a new request can cancel the one before it, and so
     * onDestroy can cancel whatever is still pending.
     */
    private Call<ResponseBody> dashboardCall;
    private Call<ResponseBody> contractCall;
    private Call<ResponseBody> agreementCall;
    private Call<ResponseBody> loyaltyPopupCall;
    private Call<ResponseBody> autoDeductCall;

    private FrameLayout contractOverlay;
    private WebView contractWebView;
    private SignatureView signaturePad;
    private CheckBox chkAgree;
    private Button btnAgreeContract;
    private Button btnClearSignature;

    /**
     * Contract markup from the last contract response, shown in the overlay and sent back
     * unchanged with the signature.
     */
    private String contractHtml = "";

    /**
     * Bound to the main looper so the carousel runnable can update views directly.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());

    /**
     * Current carousel positions; planIndex starts at 1, so the plan card opens on the second
     * plan.
     */
    private int adIndex = 0;
    private int planIndex = 1;

    /**
     * Set while the membership dialog is on screen, so repeated checks from onResume do not stack
     * a second dialog.
     */
    private boolean loyaltyPopupShowing = false;

    /**
     * Each row holds an icon, title, subtitle and action label, in the column order that showAd
     * reads them.
     */
    private final String[][] ads = new String[][]{
            {"🧾", "Pay Bills Online", "Pay your bills using Xendit, Maya, and HitPay anytime.", "Pay Now ›"},
            {"@", "Agent Referral", "Invite customers and earn commission.", "Refer Now ›"},
            {"⚡", "Auto Deduction", "Keep balance and pay bills automatically.", "Enable Auto ›"},
            {"₱", "Cash Out Anytime", "Send your balance directly to your bank account.", "Cash Out ›"},
            {"📊", "Monitor History", "Track transactions, payouts, and activity.", "View History ›"}
    };

    /**
     * Same four-column layout as ads, with the price in the last column, read by showPlan.
     */
    private final String[][] plans = new String[][]{
            {"⚡", "50 Mbps Fiber", "Perfect for browsing and HD streaming.", "₱800 / month"},
            {"🚀", "100 Mbps Fiber", "Smooth streaming, online classes, and casual gaming.", "₱1,000 / month"},
            {"📶", "150 Mbps Fiber", "Made for families with multiple devices.", "₱1,300 / month"},
            {"💻", "200 Mbps Fiber", "For work, gaming, and entertainment.", "₱1,600 / month"},
            {"🔥", "400 Mbps Fiber", "Ultra-fast fiber for heavy users.", "₱1,900 / month"},
            {"👑", "700 Mbps Max Speed", "Premium performance. Pure power.", "₱2,500 / month"}
    };

    /**
     * Two decimals with thousands grouping, e.g. 1234.5 becomes "1,234.50".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    /**
     * Steps both cards forward one place and reposts itself, so a single post keeps the cycle
     * going every 5000 ms until the callbacks are removed in onDestroy.
     */
    private final Runnable carouselRunnable = new Runnable() {
        @Override
        public void run() {
            showAd(adIndex + 1);
            showPlan(planIndex + 1);
            sliderHandler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_dashboard);

        // customer_token is preferred. If it is absent, the generic token key is used, and if both
        // are absent the token is empty and the server loads are skipped.
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = prefs.getString("customer_token", prefs.getString("token", ""));

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Views must be bound before the overlay, scroll and click setup below, because each of
        // those uses these fields.
        bindViews();
        bindContractOverlay();
        setupHideNavOnScroll();
        setupClicks();

        // The first card contents are set right away; the carousel changes them only after its
        // first 5-second delay.
        showAd(0);
        showPlan(1);
        startCarousel();
        // Its result decides whether the contract overlay or the membership check comes next.
        // onResume runs it again straight after, and that second call cancels this one if it is
        // still pending.
        loadServiceContract();

        // A recreated screen has already opened the quests.
        if (savedInstanceState == null) {
            openMembershipQuests(getIntent());
        }
    }

    /** A dashboard reused by START QUEST's CLEAR_TOP and SINGLE_TOP gets the request here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openMembershipQuests(intent);
    }

    /** CustomerMembershipApplyActivity's START QUEST asks for the quests as "open_membership_quests". */
    private void openMembershipQuests(Intent intent) {
        // The extra defaults to false, so an ordinary launch opens nothing extra.
        if (intent.getBooleanExtra("open_membership_quests", false)) {
            startActivity(new Intent(this, CustomerMembershipDashboardActivity.class));
        }
    }

    /**
     * Looks up every view this screen uses. The click, greeting and carousel code later use these
     * without null checks, so the layout must contain each id.
     */
    private void bindViews() {
        txtHello = findViewById(R.id.txtHello);
        txtWalletBalance = findViewById(R.id.txtWalletBalance);
        txtPayoutBalance = findViewById(R.id.txtPayoutBalance);

        scrollMain = findViewById(R.id.scrollMain);
        bottomNavArea = findViewById(R.id.bottomNavArea);

        btnProfile = findViewById(R.id.btnProfile);
        btnNotif = findViewById(R.id.btnNotif);

        tabWallet = findViewById(R.id.tabWallet);
        tabBills = findViewById(R.id.tabBills);
        tabAgent = findViewById(R.id.tabAgent);
        tabContract = findViewById(R.id.tabContract);
        tabHistory = findViewById(R.id.tabHistory);

        navHome = findViewById(R.id.navHome);
        navBills = findViewById(R.id.navBills);
        navCamera = findViewById(R.id.navCamera);
        navAgent = findViewById(R.id.navAgent);
        navMore = findViewById(R.id.navMore);

        btnCashOut = findViewById(R.id.btnCashOut);
        btnTopup = findViewById(R.id.btnTopup);
        btnTransfer = findViewById(R.id.btnTransfer);
        btnAuto = findViewById(R.id.btnAuto);

        txtAdIcon = findViewById(R.id.txtAdIcon);
        txtAdTitle = findViewById(R.id.txtAdTitle);
        txtAdSub = findViewById(R.id.txtAdSub);
        txtAdAction = findViewById(R.id.txtAdAction);
        txtAdDots = findViewById(R.id.txtAdDots);

        txtPlanIcon = findViewById(R.id.txtPlanIcon);
        txtPlanTitle = findViewById(R.id.txtPlanTitle);
        txtPlanSub = findViewById(R.id.txtPlanSub);
        txtPlanPrice = findViewById(R.id.txtPlanPrice);
        txtPlanDots = findViewById(R.id.txtPlanDots);
    }

    /**
     * Unlike bindViews, each overlay view is null-checked here. If the overlay container is
     * missing, none of its listeners are set and loadServiceContract does nothing.
     */
    private void bindContractOverlay() {
        contractOverlay = findViewById(R.id.contractOverlay);
        contractWebView = findViewById(R.id.contractWebView);
        signaturePad = findViewById(R.id.signaturePad);
        chkAgree = findViewById(R.id.chkAgree);
        btnAgreeContract = findViewById(R.id.btnAgreeContract);
        btnClearSignature = findViewById(R.id.btnClearSignature);

        if (contractOverlay == null) return;

        // Hidden until a contract response says that signing is required.
        contractOverlay.setVisibility(View.GONE);

        if (contractWebView != null) {
            // Contract markup is shown as static content with scripts turned off.
            contractWebView.getSettings().setJavaScriptEnabled(false);
        }

        if (chkAgree != null && btnAgreeContract != null) {
            // The agree button is enabled and fully opaque only while the box is ticked; when
            // unticked it is disabled and dimmed to 0.55.
            chkAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
                btnAgreeContract.setEnabled(isChecked);
                btnAgreeContract.setAlpha(isChecked ? 1f : 0.55f);
            });
        }

        if (btnClearSignature != null && signaturePad != null) {
            btnClearSignature.setOnClickListener(v -> signaturePad.clear());
        }

        if (btnAgreeContract != null) {
            // Starts disabled to match the unticked checkbox.
            btnAgreeContract.setEnabled(false);
            btnAgreeContract.setAlpha(0.55f);
            btnAgreeContract.setOnClickListener(v -> submitContractAgreement());
        }
    }

    /**
     * Most controls open another screen directly; only the auto-deduct button calls the server
     * from here.
     */
    private void setupClicks() {
        btnCashOut.setOnClickListener(v -> {
            startActivity(new Intent(this, CustomerCashoutActivity.class));
        });

        btnTopup.setOnClickListener(v -> {
            startActivity(new Intent(this, CustomerTopupActivity.class));
        });

        btnTransfer.setOnClickListener(v -> {
            startActivity(new Intent(this, CustomerPayoutActivity.class));
        });

        btnAuto.setOnClickListener(v -> toggleAutoDeduct());

        btnProfile.setOnClickListener(v -> {
            startActivity(new Intent(CustomerDashboardActivity.this, CustomerProfileActivity.class));
        });

        btnNotif.setOnClickListener(v -> {
            startActivity(new Intent(CustomerDashboardActivity.this, CustomerNotificationActivity.class));
        });

        // The wallet tab only moves the highlight and opens nothing.
        tabWallet.setOnClickListener(v -> selectTab(tabWallet));

        tabBills.setOnClickListener(v -> {
            selectTab(tabBills);
            startActivity(new Intent(this, CustomerBillsActivity.class));
        });

        tabAgent.setOnClickListener(v -> {
            selectTab(tabAgent);
            startActivity(new Intent(this, CustomerAgentReferralActivity.class));
        });

        tabContract.setOnClickListener(v -> {
            selectTab(tabContract);
            startActivity(new Intent(this, CustomerContractActivity.class));
        });

        tabHistory.setOnClickListener(v -> {
            selectTab(tabHistory);
            startActivity(new Intent(this, CustomerHistoryActivity.class));
        });

        navHome.setOnClickListener(v -> {
            selectBottom(navHome);
            startActivity(new Intent(this, CustomerMembershipDashboardActivity.class));
        });

        navBills.setOnClickListener(v -> {
            selectBottom(navBills);
            startActivity(new Intent(this, CustomerBillsActivity.class));
        });

        navCamera.setOnClickListener(v -> {

            // Shrinks to 92% over 80 ms, then springs back over 120 ms. The face registration
            // screen opens at the end of the shrink, not after the full bounce, and the camera is
            // not highlighted through selectBottom.
            v.animate()
                    .scaleX(0.92f)
                    .scaleY(0.92f)
                    .setDuration(80)
                    .withEndAction(() -> {

                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(120)
                                .start();

                        Intent i = new Intent(this, CustomerFaceRegisterActivity.class);
                        startActivity(i);
                    })
                    .start();

        });

        navAgent.setOnClickListener(v -> {
            selectBottom(navAgent);
            startActivity(new Intent(this, CustomerAgentMonitoringActivity.class));
        });

        navMore.setOnClickListener(v -> {
            selectBottom(navMore);
            startActivity(new Intent(this, CustomerScanToPayDashboardActivity.class));
        });
    }

    /**
     * Clears the background and greys the text on all five tabs before highlighting the chosen
     * one, so exactly one tab looks active.
     */
    private void selectTab(TextView active) {
        TextView[] tabs = new TextView[]{tabWallet, tabBills, tabAgent, tabContract, tabHistory};

        for (TextView tab : tabs) {
            tab.setBackground(null);
            tab.setTextColor(Color.parseColor("#666666"));
        }

        active.setBackgroundResource(R.drawable.bg_custumer_black_pill);
        active.setTextColor(Color.WHITE);
    }

    /**
     * Uses the same reset-then-highlight pattern for the four text items of the bottom bar,
     * tinting both the text and the compound icon; the camera button is not part of this set.
     */
    private void selectBottom(TextView active) {
        TextView[] items = new TextView[]{navHome, navBills, navAgent, navMore};

        for (TextView item : items) {
            item.setTextColor(Color.parseColor("#64748B"));
            item.setCompoundDrawableTintList(ColorStateList.valueOf(Color.parseColor("#64748B")));
        }

        active.setTextColor(Color.parseColor("#00A651"));
        active.setCompoundDrawableTintList(ColorStateList.valueOf(Color.parseColor("#00A651")));
    }

    /**
     * Called from the contract response only when no signing is needed. It also returns while the
     * overlay is visible, so the popup is not requested while the contract is up.
     */
    private void checkLoyaltyMembershipPopup() {
        if (token == null || token.trim().isEmpty()) return;

        if (contractOverlay != null && contractOverlay.getVisibility() == View.VISIBLE) {
            return;
        }

        // Cancelling the previous call makes its callback fail canHandleResponse, so only the
        // newest result can open the dialog.
        if (loyaltyPopupCall != null) {
            loyaltyPopupCall.cancel();
        }

        loyaltyPopupCall = mobileApi.getCustomerLoyaltyPopupStatus(bearerToken());

        loyaltyPopupCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandleResponse(call)) return;

                // Parse errors and network failures are dropped silently, leaving the screen as it
                // is.
                try {
                    String text = getResponseText(response);
                    JSONObject res = new JSONObject(text);

                    if (!res.optBoolean("success", false)) {
                        return;
                    }

                    boolean isMember = res.optBoolean("is_member", false);
                    boolean showPopup = res.optBoolean("show_popup", false);
                    boolean eligible = res.optBoolean("eligible", false);

                    // The popup needs all three conditions: not a member, eligible, and show_popup
                    // true. A missing field counts as false, so a bare success response shows
                    // nothing.
                    if (isMember || !eligible || !showPopup) {
                        return;
                    }

                    // The fallback texts are used when the server omits the popup title or
                    // message.
                    String title = res.optString("popup_title", "Join OCTAFIBER Membership");
                    String message = res.optString(
                            "popup_message",
                            "Complete quests, earn XP, unlock badges, and receive exclusive rewards."
                    );

                    showLoyaltyMembershipPopup(title, message);

                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Unlike the contract and popup loads, a missing token here is reported with a toast.
     */
    private void loadDashboard() {
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Login token is missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (dashboardCall != null) {
            dashboardCall.cancel();
        }

        dashboardCall = mobileApi.getCustomerDashboard(bearerToken());

        dashboardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandleResponse(call)) return;

                try {
                    String text = getResponseText(response);
                    JSONObject res = new JSONObject(text);

                    if (!res.optBoolean("success", false)) {
                        Toast.makeText(
                                CustomerDashboardActivity.this,
                                res.optString("message", "Dashboard failed."),
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }

                    // Either object may be missing; bindDashboardData substitutes defaults for the
                    // absent parts.
                    JSONObject customer = res.optJSONObject("customer");
                    JSONObject wallet = res.optJSONObject("wallet");

                    String faceStatus = customer != null
                            ? customer.optString("face_status", "")
                            : "";

                    // A face status of RESET, in any letter case, opens the reset notice and
                    // leaves the balances unbound.
                    if ("RESET".equalsIgnoreCase(faceStatus)) {
                        startActivity(new Intent(
                                CustomerDashboardActivity.this,
                                FaceResetNotificationActivity.class
                        ));
                        return;
                    }

                    bindDashboardData(customer, wallet);

                } catch (Exception e) {
                    Toast.makeText(
                            CustomerDashboardActivity.this,
                            "Invalid dashboard response.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandleResponse(call)) return;

                Toast.makeText(
                        CustomerDashboardActivity.this,
                        "Unable to connect to server.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Absent fields fall back as follows: the name to Customer, both balances to 0, and
     * auto_deduct to 1, so a wallet without that field shows the disable label. For example,
     * full_name "First Last" at 9:00 gives "Good Morning, First".
     */
    private void bindDashboardData(JSONObject customer, JSONObject wallet) {
        String fullName = customer != null
                ? customer.optString("full_name", "Customer")
                : "Customer";

        double walletBalance = wallet != null ? wallet.optDouble("balance", 0) : 0;
        double payoutBalance = wallet != null ? wallet.optDouble("payout_earnings", 0) : 0;
        int autoDeduct = wallet != null ? wallet.optInt("auto_deduct", 1) : 1;

        String firstName = extractFirstName(fullName);
        String greeting = getGreeting();

        txtHello.setText(greeting + ", " + firstName);
        txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));
        txtPayoutBalance.setText("₱" + moneyFormat.format(payoutBalance));

        updateAutoDeductButton(autoDeduct == 1);
    }

    /**
     * Returns the text before the first space, e.g. "  First Last " trims to "First Last" and
     * gives "First". A one-word name comes back whole, and a blank or null name gives Customer.
     */
    private String extractFirstName(String fullName) {
        String safe = fullName == null ? "" : fullName.trim();

        if (safe.isEmpty()) return "Customer";

        int space = safe.indexOf(" ");

        if (space > 0) {
            return safe.substring(0, space);
        }

        return safe;
    }

    /**
     * Uses the device clock's 24-hour field: 0 to 11 is morning, 12 to 17 afternoon, and 18 to 23
     * evening. At 17:59 the hour is 17, so it is still afternoon.
     */
    private String getGreeting() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        if (hour < 12) return "Good Morning";
        if (hour < 18) return "Good Afternoon";

        return "Good Evening";
    }

    /**
     * Both gates return quietly. With no overlay in the layout or no token, the membership check
     * is not reached, because this callback is its only caller.
     */
    private void loadServiceContract() {
        if (contractOverlay == null) return;
        if (token.trim().isEmpty()) return;

        if (contractCall != null) {
            contractCall.cancel();
        }

        contractCall = mobileApi.getCustomerServiceContract(bearerToken());

        contractCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandleResponse(call)) return;

                try {
                    String text = getResponseText(response);
                    JSONObject res = new JSONObject(text);

                    if (!res.optBoolean("success", false)) {
                        return;
                    }

                    // Both flags default to 1, so a response missing them counts as accepted and
                    // skips the overlay.
                    int accepted = res.optInt("agreement_accepted", 1);
                    int required = res.optInt("contract_required", 1);
                    String title = res.optString("title", "Service Agreement");

                    // Stored before the decision, so showContractOverlay and a later agreement
                    // submit use this same text.
                    contractHtml = res.optString("content", "");

                    // For example, required 1 with accepted 0 shows the overlay, while required 0,
                    // or accepted 1, hides it and moves on to the popup check.
                    if (required == 1 && accepted != 1) {
                        showContractOverlay(title);
                    } else {
                        // Also hides an overlay left open from an earlier response once the server
                        // reports acceptance.
                        contractOverlay.setVisibility(View.GONE);
                        checkLoyaltyMembershipPopup();
                    }

                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Returns without showing if the screen is closing or if a dialog from an earlier check is
     * still up.
     */
    private void showLoyaltyMembershipPopup(String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        if (loyaltyPopupShowing) return;

        loyaltyPopupShowing = true;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("🎉 " + title)
                .setMessage(
                        message +
                                "\n\n⭐ Complete Quests" +
                                "\n🏆 Level Up" +
                                "\n🎁 Unlock Rewards" +
                                "\n🔥 Build Your Streak" +
                                "\n\nThe longer you stay, the more you save."
                )
                .setPositiveButton("JOIN NOW", (dialogInterface, which) -> {
                    // Cleared before leaving so that a later check, from onResume, may show the
                    // dialog again.
                    loyaltyPopupShowing = false;
                    startActivity(new Intent(this, CustomerMembershipApplyActivity.class));
                })
                .setNegativeButton("SKIP", (dialogInterface, which) -> {
                    loyaltyPopupShowing = false;
                    dialogInterface.dismiss();
                })
                .create();

        // The cancel and dismiss listeners cover back presses and outside taps, which bypass both
        // buttons and would otherwise leave the flag set.
        dialog.setOnCancelListener(dialogInterface -> loyaltyPopupShowing = false);
        dialog.setOnDismissListener(dialogInterface -> loyaltyPopupShowing = false);
        dialog.show();
    }

    /**
     * Wraps the stored contract markup in a minimal page with a fixed style and the escaped title
     * as a heading. The content itself is inserted as received.
     */
    private void showContractOverlay(String title) {
        if (contractOverlay == null || contractWebView == null) return;

        String safeTitle = escapeHtml(title);

        String html = "<html><head>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<style>"
                + "body{font-family:Arial;color:#111827;line-height:1.55;font-size:14px;padding:10px;}"
                + "h1,h2,h3{color:#111827;}"
                + "</style>"
                + "</head><body>"
                + "<h3>" + safeTitle + "</h3>"
                + contractHtml
                + "</body></html>";

        // The base URL is the API root, so relative links and image paths in the contract resolve
        // against the server.
        contractOverlay.setVisibility(View.VISIBLE);
        contractWebView.loadDataWithBaseURL(
                ApiClient.getBaseUrl(),
                html,
                "text/html",
                "UTF-8",
                null
        );
    }

    /**
     * Both the ticked checkbox and a drawn signature are required before anything is sent, and
     * each missing one gets its own toast.
     */
    private void submitContractAgreement() {
        if (chkAgree == null || !chkAgree.isChecked()) {
            Toast.makeText(this, "Please confirm agreement first.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (signaturePad == null || !signaturePad.hasSignature()) {
            Toast.makeText(this, "Please draw your signature first.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disables the button and shows the submitting label so repeated taps do not send
        // duplicate submissions while the call runs.
        setAgreementLoading(true);

        Map<String, Object> body = new HashMap<>();
        // The signature is sent as a Base64 PNG string, together with the exact markup that was
        // shown.
        body.put("signature", signaturePad.getBase64Png());
        body.put("contract_html", contractHtml);

        agreementCall = mobileApi.agreeCustomerContract(bearerToken(), body);

        agreementCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandleResponse(call)) return;

                try {
                    String text = getResponseText(response);
                    JSONObject res = new JSONObject(text);

                    // On success the overlay is hidden, which also releases the back-key block in
                    // onBackPressed.
                    if (res.optBoolean("success", false)) {
                        contractOverlay.setVisibility(View.GONE);

                        Toast.makeText(
                                CustomerDashboardActivity.this,
                                "Contract signed successfully.",
                                Toast.LENGTH_SHORT
                        ).show();

                        return;
                    }

                    // A rejection or a bad response re-enables the button so the user can try
                    // again.
                    setAgreementLoading(false);

                    Toast.makeText(
                            CustomerDashboardActivity.this,
                            res.optString("message", "Submit failed."),
                            Toast.LENGTH_LONG
                    ).show();

                } catch (Exception e) {
                    setAgreementLoading(false);

                    Toast.makeText(
                            CustomerDashboardActivity.this,
                            "Invalid contract response.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandleResponse(call)) return;

                setAgreementLoading(false);

                Toast.makeText(
                        CustomerDashboardActivity.this,
                        "Unable to submit contract.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Only the enabled state and the label change; the alpha set by the checkbox listener is left
     * as it is.
     */
    private void setAgreementLoading(boolean loading) {
        if (btnAgreeContract == null) return;

        btnAgreeContract.setEnabled(!loading);
        btnAgreeContract.setText(loading ? "Submitting..." : "I AGREE");
    }

    /**
     * The empty body leaves the direction of the switch to the server; the new state is read back
     * from the response.
     */
    private void toggleAutoDeduct() {
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Login token is missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocks repeat taps until the call ends.
        btnAuto.setEnabled(false);

        Map<String, Object> body = new HashMap<>();

        autoDeductCall = mobileApi.toggleCustomerAutoDeduct(bearerToken(), body);

        autoDeductCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Re-enabled before the canHandleResponse check, so the button comes back even
                // when the result itself is ignored.
                btnAuto.setEnabled(true);

                if (!canHandleResponse(call)) return;

                try {
                    String text = getResponseText(response);
                    JSONObject res = new JSONObject(text);

                    // The server message is shown whether or not success is true.
                    Toast.makeText(
                            CustomerDashboardActivity.this,
                            res.optString("message", "Request completed."),
                            Toast.LENGTH_SHORT
                    ).show();

                    if (res.optBoolean("success", false)) {
                        // A missing auto_deduct here counts as 0 (off), unlike the dashboard
                        // default of 1.
                        int autoDeduct = res.optInt("auto_deduct", 0);
                        updateAutoDeductButton(autoDeduct == 1);
                    }

                } catch (Exception e) {
                    Toast.makeText(
                            CustomerDashboardActivity.this,
                            "Invalid auto-deduct response.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                btnAuto.setEnabled(true);

                if (!canHandleResponse(call)) return;

                Toast.makeText(
                        CustomerDashboardActivity.this,
                        "Unable to update auto deduction.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * The label names the action the next tap performs: while auto deduction is on, it offers to
     * disable it.
     */
    private void updateAutoDeductButton(boolean enabled) {
        btnAuto.setText(enabled ? "⚡ Disable Auto" : "⚡ Enable Auto");
    }

    /**
     * For example, token "abc" gives the header value "Bearer abc".
     */
    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * Reads the success body, or else the error body, so error JSON from the server still reaches
     * the callers' parsing. With neither, a built-in failure JSON is returned so callers take
     * their not-success branch. A response body can be read only once, so each callback calls this
     * once.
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
     * Retrofit still reports a cancelled call, as a failure, so the isCanceled check drops
     * superseded results. The lifecycle checks stop toasts, dialogs and activity starts on a
     * finishing screen.
     */
    private boolean canHandleResponse(Call<ResponseBody> call) {
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    /**
     * Escapes the five HTML special characters. The ampersand goes first so the entities added by
     * later replacements are not escaped again, e.g. "<b>" becomes "&lt;b&gt;".
     */
    private String escapeHtml(String value) {
        if (value == null) return "";

        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Removing first keeps a single chain of posts if this is called again.
     */
    private void startCarousel() {
        sliderHandler.removeCallbacks(carouselRunnable);
        sliderHandler.postDelayed(carouselRunnable, 5000);
    }

    private TextView txtAdIcon;
    private TextView txtAdTitle;
    private TextView txtAdSub;
    private TextView txtAdAction;
    private TextView txtAdDots;

    private TextView txtPlanIcon;
    private TextView txtPlanTitle;
    private TextView txtPlanSub;
    private TextView txtPlanPrice;
    private TextView txtPlanDots;

    /**
     * floorMod wraps the index into range, so with 5 ads showAd(5) shows entry 0, and a negative
     * index wraps from the end.
     */
    private void showAd(int index) {
        adIndex = Math.floorMod(index, ads.length);

        txtAdIcon.setText(ads[adIndex][0]);
        txtAdTitle.setText(ads[adIndex][1]);
        txtAdSub.setText(ads[adIndex][2]);
        txtAdAction.setText(ads[adIndex][3]);
        txtAdDots.setText(makeDots(ads.length, adIndex));
    }

    /**
     * With 6 plans, showPlan(6) wraps to entry 0.
     */
    private void showPlan(int index) {
        planIndex = Math.floorMod(index, plans.length);

        txtPlanIcon.setText(plans[planIndex][0]);
        txtPlanTitle.setText(plans[planIndex][1]);
        txtPlanSub.setText(plans[planIndex][2]);
        txtPlanPrice.setText(plans[planIndex][3]);
        txtPlanDots.setText(makeDots(plans.length, planIndex));
    }

    /**
     * For example, makeDots(5, 2) gives "○  ○  ●  ○  ○": two spaces between the dots and none at
     * the end.
     */
    private String makeDots(int total, int active) {
        StringBuilder s = new StringBuilder();

        for (int i = 0; i < total; i++) {
            s.append(i == active ? "●" : "○");

            if (i < total - 1) {
                s.append("  ");
            }
        }

        return s.toString();
    }

    /**
     * Uses a 10-pixel dead band against the last offset: scrolling from 100 to 115 hides the bar,
     * while 100 to 95 does nothing. lastScrollY is updated on every event, so slow scrolling in
     * steps of 10 or less never crosses the band.
     */
    private void setupHideNavOnScroll() {
        if (scrollMain == null || bottomNavArea == null) return;

        scrollMain.getViewTreeObserver().addOnScrollChangedListener(() -> {
            int y = scrollMain.getScrollY();

            if (y > lastScrollY + 10 && !navHidden) {
                hideBottomNav();
            }

            if (y < lastScrollY - 10 && navHidden) {
                showBottomNav();
            }

            lastScrollY = y;
        });
    }

    /**
     * Slides the bar down by 95 dp (190 px at density 2) while fading it out over 260 ms.
     */
    private void hideBottomNav() {
        if (bottomNavArea == null) return;

        navHidden = true;

        bottomNavArea.animate()
                .translationY(dp(95))
                .alpha(0f)
                .setDuration(260)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Returns the bar to its laid-out position and full opacity, slightly faster than the hide.
     */
    private void showBottomNav() {
        if (bottomNavArea == null) return;

        navHidden = false;

        bottomNavArea.animate()
                .translationY(0)
                .alpha(1f)
                .setDuration(240)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 95 at density 3 gives 285.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Runs after onCreate and each time the user comes back from a screen opened here, so balances
     * and contract status refresh on return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!token.trim().isEmpty()) {
            loadDashboard();
            loadServiceContract();
        }
    }

    @Override
    public void onBackPressed() {
        // The user cannot leave while the contract overlay is shown. It closes only on a
        // successful agreement or on a response saying none is needed.
        if (contractOverlay != null && contractOverlay.getVisibility() == View.VISIBLE) {
            Toast.makeText(
                    this,
                    "Please sign the service agreement to continue.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A null token clears every pending post, which stops the carousel from touching views
        // after destroy.
        sliderHandler.removeCallbacksAndMessages(null);

        // Cancelling makes any remaining callbacks fail canHandleResponse.
        cancelCall(dashboardCall);
        cancelCall(contractCall);
        cancelCall(agreementCall);
        cancelCall(loyaltyPopupCall);
        cancelCall(autoDeductCall);

        // The WebView is stopped and destroyed before the superclass call.
        if (contractWebView != null) {
            contractWebView.stopLoading();
            contractWebView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Skips null calls and calls already cancelled.
     */
    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }
}
