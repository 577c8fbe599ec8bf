/*
 * Runs an employee's calling screen for a customer queue: it reads the saved session token, asks
 * the server for the next customer, shows that customer, and hands a chosen name and number to
 * CallingActivity. Customer search runs as the user types. A settings dialog stores the SIM
 * choice, desktop pairing and auto-advance options in the dialer_settings preferences. While the
 * screen is started and the device is paired, a repeating main-looper task polls for desktop
 * commands and dials CALL commands on the chosen SIM. A phone-state listener labels how each call
 * ended and, with auto-next on, schedules the next customer fetch, while canHandle drops late
 * replies to cancelled requests.
 */
package com.dorvizo.employee;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * State lives in plain fields that click listeners, Handler tasks and Retrofit callbacks all read
 * and write, so every change to a lead or list field must keep the paired fields in step with each
 * other.
 */
public class CrmDialerActivity extends AppCompatActivity {

    /**
     * Request code for the READ_PHONE_STATE and READ_PHONE_NUMBERS request that loadAvailableSims
     * makes; onRequestPermissionsResult uses it to reload the SIMs and attach the call listener.
     */
    private static final int PHONE_PERMISSION_CODE = 100;
    /**
     * Request code for the CALL_PHONE request that callPhone makes; onRequestPermissionsResult
     * uses it to dial the number held in pendingCallPhone.
     */
    private static final int CALL_PERMISSION_CODE = 200;

    /**
     * Milliseconds between command polls, so one poll every 3 seconds; the next tick is scheduled
     * as soon as a request is sent, without waiting for its reply.
     */
    private static final long COMMAND_POLL_INTERVAL = 3000;
    /**
     * Milliseconds of typing pause before a search runs; each new keystroke inside this window
     * restarts the wait.
     */
    private static final long SEARCH_DELAY = 400;

    /**
     * Session token from the employee_app preferences; an empty value counts as no session, so
     * onCreate closes the screen before any request is built.
     */
    private String token = "";

    /**
     * Id of the customer on screen, or 0 for none. It is sent with each next-lead request, and it
     * is the id passed to CallingActivity. Refresh clears it to 0 first, but an automatic advance
     * after a call sends the id that was just called.
     */
    private int currentCustomerId = 0;

    /**
     * Name and number of the lead shown on screen; fetchNextLead and the search-result dialog
     * overwrite both together.
     */
    private String currentLeadName = "";
    private String currentLeadPhone = "";

    // A desktop number that waits for CALL_PHONE; it is dialed once the permission is granted.
    private String pendingCallPhone;

    /**
     * Created in onCreate only after the token check passes; every request method dereferences it,
     * so none may run before that point.
     */
    private MobileApi mobileApi;

    /**
     * All view fields are bound by initializeViews, which must run before loadEmployeeSession
     * writes into the agent name fields.
     */
    private TextView txtAgentName;
    private TextView txtAgentUsername;

    /**
     * The dialer status text has several writers: fetchNextLead, updateDeviceStatus and the
     * call-state listener. Whichever of them runs last decides what is shown.
     */
    private TextView txtDialerStatus;
    private TextView txtConnectionStatus;
    private TextView txtSelectedSim;

    private TextView txtLeadName;
    private TextView txtLeadPhone;
    private TextView txtLeadStatus;

    private Button btnStartDialer;
    private Button btnRefreshLead;

    private ImageButton btnSettings;
    private ImageButton btnBack;

    private EditText etSearchLead;
    private ListView listSearchResults;

    /**
     * Parallel lists that share indexes: simLabels feeds the settings spinner, and the same index
     * in simSubscriptionIds gives the subscription id that gets saved. setNoSimDetected leaves one
     * placeholder pair whose id is -1.
     */
    private final ArrayList<String> simLabels = new ArrayList<>();
    private final ArrayList<Integer> simSubscriptionIds = new ArrayList<>();

    /**
     * Four parallel lists that share indexes with the rows of the search list. Labels back the
     * adapter, and the other three are read when a row is tapped. They are always cleared and
     * filled together.
     */
    private final ArrayList<String> searchLabels = new ArrayList<>();
    private final ArrayList<String> searchPhones = new ArrayList<>();
    private final ArrayList<String> searchNames = new ArrayList<>();
    private final ArrayList<Integer> searchCustomerIds = new ArrayList<>();

    /**
     * Both are set by initializeCallListener; the listener is attached only between onStart and
     * onStop, and only when READ_PHONE_STATE is granted.
     */
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;

    /**
     * These flags build up over one call and are reset when the phone returns to IDLE, which is
     * where they decide the end-of-call label.
     */
    private boolean wasRinging = false;
    private boolean wasOffhook = false;
    /**
     * Set in onStart and cleared in onStop and onDestroy; the polling runnable checks it so that a
     * tick already queued stops the chain.
     */
    private boolean pollingActive = false;

    /**
     * Runs the command polls and also the delayed fetchNextLead posted by scheduleNextLead. onStop
     * removes only the polling runnable, so a pending next-lead fetch stays queued until it runs
     * or onDestroy clears the handler.
     */
    private final Handler pollingHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Carries only the debounced search runnable, so removing its callbacks never affects polling.
     */
    private final Handler searchHandler =
            new Handler(Looper.getMainLooper());

    /**
     * The most recently posted debounce task; it is kept so that the next keystroke can remove it
     * before it runs.
     */
    private Runnable searchRunnable;

    /**
     * Each field holds the latest request of its kind. Starting a new one cancels the old one, and
     * canHandle then ignores the old reply, so only the newest request can update the screen.
     */
    private Call<ResponseBody> nextLeadCall;
    private Call<ResponseBody> searchLeadCall;
    private Call<ResponseBody> pairCall;
    private Call<ResponseBody> unpairCall;
    private Call<ResponseBody> nextCommandCall;
    private Call<ResponseBody> markPickedCall;

    // Polls the server for desktop-issued commands while the activity is visible.
    private final Runnable commandPollingRunnable =
            new Runnable() {
                @Override
                public void run() {

                    // When onStop or onDestroy has cleared the flag, a tick that still runs stops
                    // here without rescheduling, which ends the chain.
                    if (!pollingActive) {
                        return;
                    }

                    // When the device is not paired, pollNextCommand returns without a request, so
                    // the loop keeps ticking every 3 seconds but sends nothing.
                    pollNextCommand();

                    // The next tick is scheduled no matter how this poll turns out. Because each
                    // poll cancels the one before it, a reply slower than 3 seconds is cut off by
                    // the next tick.
                    pollingHandler.postDelayed(
                            this,
                            COMMAND_POLL_INTERVAL
                    );
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout has to be set before initializeViews looks up ids, or every findViewById
        // returns null.
        setContentView(R.layout.activity_crm_dialer);

        initializeViews();
        loadEmployeeSession();

        // Without a token no request can be authorised. The return skips all later setup, and
        // onDestroy copes with the unset fields because cancelCall and stopCallStateListener check
        // for null.
        if (token.isEmpty()) {

            toast("Employee session expired.");
            finish();

            return;
        }

        mobileApi =
                ApiClient.getClient()
                        .create(MobileApi.class);

        // initializeCallListener only creates the listener; onStart, which runs after onCreate,
        // attaches it.
        initializeActions();
        initializeSearch();
        initializeCallListener();

        // When READ_PHONE_STATE is missing, this asks for it and leaves the SIM lists empty until
        // the permission result reloads them.
        loadAvailableSims();
        // Runs after the SIM load, so the SIM text it writes from preferences (or "Select SIM")
        // replaces whatever loadAvailableSims just set.
        updateDeviceStatus();

        // The first fetch sends customer id 0 because nothing has been chosen yet.
        fetchNextLead();
    }

    /**
     * Each id must exist in activity_crm_dialer; a missing id leaves the field null and the first
     * call on it throws.
     */
    private void initializeViews() {

        txtAgentName =
                findViewById(R.id.txtAgentName);

        txtAgentUsername =
                findViewById(R.id.txtAgentUsername);

        txtDialerStatus =
                findViewById(R.id.txtDialerStatus);

        txtConnectionStatus =
                findViewById(R.id.txtConnectionStatus);

        txtSelectedSim =
                findViewById(R.id.txtSelectedSim);

        txtLeadName =
                findViewById(R.id.txtLeadName);

        txtLeadPhone =
                findViewById(R.id.txtLeadPhone);

        txtLeadStatus =
                findViewById(R.id.txtLeadStatus);

        btnStartDialer =
                findViewById(R.id.btnStartDialer);

        btnRefreshLead =
                findViewById(R.id.btnRefreshLead);

        btnSettings =
                findViewById(R.id.btnSettings);

        btnBack =
                findViewById(R.id.btnBack);

        etSearchLead =
                findViewById(R.id.etSearchLead);

        listSearchResults =
                findViewById(R.id.listSearchResults);
    }

    /**
     * Reads the employee_app preferences. A missing token key gives an empty string, which
     * onCreate treats as an expired session, and the name and email fall back to "Employee" and an
     * empty line.
     */
    private void loadEmployeeSession() {

        SharedPreferences prefs =
                getSharedPreferences(
                        "employee_app",
                        MODE_PRIVATE
                );

        token =
                prefs.getString(
                        "token",
                        ""
                );

        txtAgentName.setText(
                prefs.getString(
                        "employee_name",
                        "Employee"
                )
        );

        txtAgentUsername.setText(
                prefs.getString(
                        "employee_email",
                        ""
                )
        );
    }

    /**
     * Wires the header buttons, the lead buttons and the search list. Each handler works on the
     * current lead fields, not on what the views show.
     */
    private void initializeActions() {

        btnBack.setOnClickListener(v ->
                finish()
        );

        btnSettings.setOnClickListener(v ->
                showSettingsDialog()
        );

        btnRefreshLead.setOnClickListener(v -> {

            // Clearing the id means the request carries no current customer, unlike an automatic
            // advance, which sends the id just called.
            currentCustomerId = 0;
            fetchNextLead();
        });

        btnStartDialer.setOnClickListener(v -> {

            // Trimming makes a number made only of spaces count as missing. This check matters
            // because a search result can set the phone without going through the button enabling
            // in fetchNextLead.
            if (currentLeadPhone.trim().isEmpty()) {

                toast("No customer selected.");
                return;
            }

            openCallingActivity(
                    currentLeadName,
                    currentLeadPhone
            );
        });

        listSearchResults.setOnItemClickListener(
                (parent, view, position, id) -> {

                    // Bounds check against the phone list, which clearSearchResults and each new
                    // search reply empty together with the other three lists.
                    if (position < 0 ||
                            position >= searchPhones.size()) {
                        return;
                    }

                    // The tapped row's values are copied into locals now, so the dialog shows and
                    // calls this entry even if a later search refills the lists before CALL is
                    // pressed.
                    int customerId =
                            searchCustomerIds.get(position);

                    String name =
                            searchNames.get(position);

                    String phone =
                            searchPhones.get(position);

                    new AlertDialog.Builder(this)
                            .setTitle("Call Customer")
                            .setMessage(
                                    name
                                            + "\n\n"
                                            + phone
                            )
                            .setPositiveButton(
                                    "CALL",
                                    (dialog, which) -> {

                                        // Calling a search result replaces the current lead.
                                        // openCallingActivity reads currentCustomerId, not a
                                        // parameter, so it must be set first.
                                        currentCustomerId = customerId;
                                        currentLeadName = name;
                                        currentLeadPhone = phone;

                                        openCallingActivity(
                                                currentLeadName,
                                                currentLeadPhone
                                        );
                                    }
                            )
                            .setNegativeButton(
                                    "Cancel",
                                    null
                            )
                            .show();
                }
        );
    }

    /**
     * Debounces the search field: each change schedules a search of the trimmed text after
     * SEARCH_DELAY, and a shorter text clears the list instead.
     */
    private void initializeSearch() {

        etSearchLead.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after
                    ) {
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {

                        // Debounce: only the last keystroke within the delay triggers a search.
                        if (searchRunnable != null) {

                            searchHandler.removeCallbacks(
                                    searchRunnable
                            );
                        }

                        // The trimmed text is captured into the runnable made below, so each
                        // scheduled task searches the text as it was at that keystroke.
                        String keyword =
                                s.toString().trim();

                        searchRunnable = () -> {

                            // One character, such as "a", only clears the list; two, such as "ab",
                            // start a search.
                            if (keyword.length() < 2) {

                                // A search still in flight would refill the list it clears.
                                cancelCall(searchLeadCall);
                                clearSearchResults();
                                return;
                            }

                            searchLead(keyword);
                        };

                        searchHandler.postDelayed(
                                searchRunnable,
                                SEARCH_DELAY
                        );
                    }

                    @Override
                    public void afterTextChanged(
                            Editable s
                    ) {
                    }
                }
        );
    }

    /**
     * Builds the settings form in code and reads its starting values from dialer_settings. The
     * paired flag read below decides which buttons appear and what the positive button does.
     */
    private void showSettingsDialog() {

        SharedPreferences prefs =
                getSharedPreferences(
                        "dialer_settings",
                        MODE_PRIVATE
                );

        LinearLayout container =
                new LinearLayout(this);

        container.setOrientation(
                LinearLayout.VERTICAL
        );

        // Converts 20 dp to pixels; at density 2.0 that is 40 px, and the cast drops any fraction.
        int padding =
                (int) (20 *
                        getResources()
                                .getDisplayMetrics()
                                .density);

        container.setPadding(
                padding,
                padding,
                padding,
                padding
        );

        Spinner spinnerSim =
                new Spinner(this);

        // The adapter wraps simLabels directly. If the SIMs have not loaded yet because the
        // permission is pending, the spinner is empty and no SIM is saved.
        ArrayAdapter<String> simAdapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout
                                .simple_spinner_item,
                        simLabels
                );

        simAdapter.setDropDownViewResource(
                android.R.layout
                        .simple_spinner_dropdown_item
        );

        spinnerSim.setAdapter(simAdapter);

        // -1 means no SIM has been saved. indexOf also gives -1 when the saved id is no longer in
        // the list, and then the spinner stays on its first item.
        int selectedSimId =
                prefs.getInt(
                        "selected_sim_id",
                        -1
                );

        int selectedPosition =
                simSubscriptionIds.indexOf(
                        selectedSimId
                );

        if (selectedPosition >= 0) {

            spinnerSim.setSelection(
                    selectedPosition
            );
        }

        EditText etPairingCode =
                new EditText(this);

        etPairingCode.setHint(
                "Desktop pairing code"
        );

        etPairingCode.setText(
                prefs.getString(
                        "pairing_code",
                        ""
                )
        );

        CheckBox chkAutoNext =
                new CheckBox(this);

        chkAutoNext.setText(
                "Automatically load next customer"
        );

        // The default of true matches the default that scheduleNextLead reads, so a user who never
        // saves still gets automatic advance.
        chkAutoNext.setChecked(
                prefs.getBoolean(
                        "auto_next",
                        true
                )
        );

        EditText etCallDelay =
                new EditText(this);

        etCallDelay.setHint(
                "Next customer delay in seconds"
        );

        // Limits the keyboard to digits, but the value is stored as text, and parsePositiveInteger
        // later replaces 0, blank or unparsable input with 5.
        etCallDelay.setInputType(
                InputType.TYPE_CLASS_NUMBER
        );

        etCallDelay.setText(
                prefs.getString(
                        "call_delay",
                        "5"
                )
        );

        container.addView(spinnerSim);
        container.addView(etPairingCode);
        container.addView(chkAutoNext);
        container.addView(etCallDelay);

        // Read once when the dialog is built, so the button labels and the positive action stay
        // fixed while it is open, even after pairing succeeds.
        boolean paired =
                prefs.getBoolean(
                        "desktop_paired",
                        false
                );

        // The positive listener passed here is null and is replaced on show. When the device is
        // unpaired, the neutral text is null as well, and the DISCONNECT listener below is
        // attached only when paired.
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setTitle(
                                "CRM Dialer Settings"
                        )
                        .setView(container)
                        .setPositiveButton(
                                paired
                                        ? "SAVE"
                                        : "PAIR",
                                null
                        )
                        .setNegativeButton(
                                "Cancel",
                                null
                        )
                        .setNeutralButton(
                                paired
                                        ? "DISCONNECT"
                                        : null,
                                null
                        )
                        .create();

        // Button listeners are attached on show so the dialog stays open on validation errors.
        dialog.setOnShowListener(d -> {

            dialog.getButton(
                    AlertDialog.BUTTON_POSITIVE
            ).setOnClickListener(v -> {

                // Spinner.getSelectedItemPosition returns -1 when the spinner is empty, and the
                // check below then skips saving a SIM.
                int position =
                        spinnerSim
                                .getSelectedItemPosition();

                // With only the "No SIM detected" placeholder listed, position 0 saves id -1 and
                // that label, and callPhone treats id -1 as no SIM chosen.
                if (position >= 0 &&
                        position <
                                simSubscriptionIds.size()) {

                    prefs.edit()

                            .putInt(
                                    "selected_sim_id",
                                    simSubscriptionIds.get(
                                            position
                                    )
                            )

                            .putString(
                                    "selected_sim_label",
                                    simLabels.get(
                                            position
                                    )
                            )

                            .apply();
                }

                // Auto-next and delay are saved even when no SIM is listed.
                prefs.edit()

                        .putBoolean(
                                "auto_next",
                                chkAutoNext
                                        .isChecked()
                        )

                        .putString(
                                "call_delay",
                                etCallDelay
                                        .getText()
                                        .toString()
                                        .trim()
                        )

                        .apply();

                // Trimmed so that a code with stray spaces is sent clean and a code of spaces
                // counts as empty.
                String pairingCode =
                        etPairingCode
                                .getText()
                                .toString()
                                .trim();

                // Pairing needs a code. An empty field puts an error on it and keeps the dialog
                // open, and pairToDesktop dismisses the dialog only after the server accepts the
                // code.
                if (!paired) {

                    if (pairingCode.isEmpty()) {

                        etPairingCode.setError(
                                "Enter pairing code."
                        );

                        return;
                    }

                    pairToDesktop(
                            pairingCode,
                            dialog
                    );

                } else {

                    // In this branch the text in the pairing-code field is not used, so editing it
                    // while paired changes nothing.
                    toast(
                            "Settings saved."
                    );

                    dialog.dismiss();

                    // Shows the newly saved SIM label and the connection text straight away.
                    updateDeviceStatus();
                }
            });

            if (paired) {

                dialog.getButton(
                        AlertDialog.BUTTON_NEUTRAL
                ).setOnClickListener(v ->
                        disconnectPairing(
                                dialog
                        )
                );
            }
        });

        dialog.show();
    }

    /**
     * The customer id always comes from currentCustomerId; the queue keys its entries by customer
     * id, so it goes as both queue_id and lead_id. The name and phone come from the arguments.
     */
    private void openCallingActivity(
            String leadName,
            String leadPhone
    ) {

        Intent intent =
                new Intent(
                        this,
                        CallingActivity.class
                );

        intent.putExtra(
                "queue_id",
                currentCustomerId
        );

        intent.putExtra(
                "lead_id",
                currentCustomerId
        );

        intent.putExtra(
                "lead_name",
                leadName
        );

        intent.putExtra(
                "lead_phone",
                leadPhone
        );

        startActivity(intent);
    }

    /**
     * Asks the server for the next customer after currentCustomerId and fills the lead card from
     * the reply. Every outcome sets the lead fields and the start button together, so the button
     * is enabled only when a phone number is present.
     */
    private void fetchNextLead() {

        // Placeholders show while the request runs; the lead fields keep their old values until a
        // reply arrives.
        txtDialerStatus.setText("Loading");

        txtLeadName.setText(
                "Getting next customer..."
        );

        txtLeadPhone.setText("-");
        txtLeadStatus.setText("Please wait");

        // Cancelling the earlier request, for example when refresh is tapped twice, leaves only
        // the newest reply to update the card.
        cancelCall(nextLeadCall);

        nextLeadCall =
                mobileApi.getCrmNextLead(
                        bearerToken(),
                        currentCustomerId
                );

        nextLeadCall.enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {

                        // Drops replies to a request that a newer one has cancelled, and replies
                        // that arrive while the screen is finishing or destroyed.
                        if (!canHandle(call)) {
                            return;
                        }

                        try {

                            // Only 401 ends the screen; other error codes go on and parse the
                            // error body, whose message then shows through the success check
                            // below.
                            if (response.code() == 401) {

                                toast(
                                        "Session expired."
                                );

                                finish();
                                return;
                            }

                            // A body that is not a JSON object throws here, and the catch below
                            // shows "Invalid server response."
                            JSONObject json =
                                    new JSONObject(
                                            getResponseText(
                                                    response
                                            )
                                    );

                            boolean success =
                                    json.optBoolean(
                                            "success",
                                            false
                                    );

                            // An unsuccessful reply clears the lead so the start button cannot
                            // call a stale number; the server's message or "Queue is empty." is
                            // shown.
                            if (!success) {

                                currentCustomerId = 0;
                                currentLeadName = "";
                                currentLeadPhone = "";

                                txtDialerStatus.setText(
                                        "Ready"
                                );

                                txtLeadName.setText(
                                        "No pending customer"
                                );

                                txtLeadPhone.setText(
                                        "-"
                                );

                                txtLeadStatus.setText(
                                        json.optString(
                                                "message",
                                                "Queue is empty."
                                        )
                                );

                                btnStartDialer.setEnabled(
                                        false
                                );

                                return;
                            }

                            JSONObject lead =
                                    json.optJSONObject(
                                            "lead"
                                    );

                            // A success without a lead object is handled like an empty queue, but
                            // labelled "Invalid response".
                            if (lead == null) {

                                currentCustomerId = 0;
                                currentLeadName = "";
                                currentLeadPhone = "";

                                txtDialerStatus.setText(
                                        "Ready"
                                );

                                txtLeadName.setText(
                                        "Invalid response"
                                );

                                txtLeadPhone.setText(
                                        "-"
                                );

                                txtLeadStatus.setText(
                                        "-"
                                );

                                btnStartDialer.setEnabled(
                                        false
                                );

                                return;
                            }

                            // customer_id is preferred and lead_id is the fallback, with 0 when
                            // neither is present; {"lead_id":42} gives 42. optInt also accepts
                            // numeric strings such as "42".
                            currentCustomerId =
                                    lead.optInt(

                                            "customer_id",

                                            lead.optInt(
                                                    "lead_id",
                                                    0
                                            )

                                    );

                            currentLeadName =
                                    lead.optString(
                                            "full_name",
                                            "Customer"
                                    );

                            // contact_no is tried first, then mobile_number, then an empty string,
                            // which disables the start button below.
                            currentLeadPhone =
                                    lead.optString(

                                            "contact_no",

                                            lead.optString(
                                                    "mobile_number",
                                                    ""
                                            )

                                    );

                            txtDialerStatus.setText(
                                    "Ready"
                            );

                            txtLeadName.setText(
                                    currentLeadName
                            );

                            txtLeadPhone.setText(
                                    currentLeadPhone
                            );

                            // Turns a status such as "FOLLOW_UP" into "Follow up", and a lead with
                            // no status shows as "Active".
                            txtLeadStatus.setText(

                                    formatStatus(

                                            lead.optString(
                                                    "status",
                                                    "ACTIVE"
                                            )

                                    )

                            );

                            btnStartDialer.setEnabled(

                                    !currentLeadPhone
                                            .isEmpty()

                            );

                        } catch (Exception e) {

                            txtDialerStatus.setText(
                                    "Offline"
                            );

                            txtLeadName.setText(
                                    "Unable to load customer"
                            );

                            txtLeadPhone.setText(
                                    "-"
                            );

                            txtLeadStatus.setText(
                                    "Invalid server response."
                            );

                            btnStartDialer.setEnabled(
                                    false
                            );
                        }
                    }

                    // Also called for cancelled requests, which canHandle drops because isCanceled
                    // is true.
                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable t
                    ) {

                        if (!canHandle(call)) {
                            return;
                        }

                        txtDialerStatus.setText(
                                "Offline"
                        );

                        txtLeadName.setText(
                                "Unable to load customer"
                        );

                        txtLeadPhone.setText(
                                "-"
                        );

                        txtLeadStatus.setText(
                                safeMessage(t)
                        );

                        btnStartDialer.setEnabled(
                                false
                        );
                    }
                }
        );
    }

    /**
     * Sends the keyword to the customer search and rebuilds all four parallel lists and the list
     * adapter from the reply. Each failure path empties and hides the list.
     */
    private void searchLead(
            String keyword
    ) {

        // Cancelling the earlier search means only the newest keyword's results reach the list.
        cancelCall(searchLeadCall);

        searchLeadCall =
                mobileApi.searchCrmCustomers(
                        bearerToken(),
                        keyword
                );

        searchLeadCall.enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {

                        if (!canHandle(call)) {
                            return;
                        }

                        try {

                            JSONObject json =
                                    new JSONObject(
                                            getResponseText(
                                                    response
                                            )
                                    );

                            // Clearing up front means both the failure path and the fill loop
                            // start from empty lists.
                            searchLabels.clear();
                            searchPhones.clear();
                            searchNames.clear();
                            searchCustomerIds.clear();

                            boolean success =
                                    json.optBoolean(
                                            "success",
                                            false
                                    );

                            if (!success) {

                                clearSearchResults();

                                toast(
                                        json.optString(
                                                "message",
                                                "Customer search failed."
                                        )
                                );

                                return;
                            }

                            JSONArray leads =
                                    json.optJSONArray(
                                            "leads"
                                    );

                            // A reply without a leads array leaves the lists empty, and the list
                            // is hidden below.
                            if (leads != null) {

                                for (
                                        int i = 0;
                                        i < leads.length();
                                        i++
                                ) {

                                    JSONObject lead =
                                            leads.optJSONObject(
                                                    i
                                            );

                                    // A non-object entry is skipped before any add, so the four
                                    // lists stay the same length and keep sharing indexes.
                                    if (lead == null) {
                                        continue;
                                    }

                                    // The same customer_id, then lead_id, then 0 fallback that
                                    // fetchNextLead uses, so a row and the next-lead card yield
                                    // the same id for the same record.
                                    int customerId =
                                            lead.optInt(

                                                    "customer_id",

                                                    lead.optInt(
                                                            "lead_id",
                                                            0
                                                    )

                                            );

                                    String fullName =
                                            lead.optString(
                                                    "full_name",
                                                    "Customer"
                                            );

                                    String contactNo =
                                            lead.optString(

                                                    "contact_no",

                                                    lead.optString(
                                                            "mobile_number",
                                                            ""
                                                    )

                                            );

                                    String status =
                                            lead.optString(
                                                    "status",
                                                    ""
                                            );

                                    searchCustomerIds.add(
                                            customerId
                                    );

                                    searchNames.add(
                                            fullName
                                    );

                                    searchPhones.add(
                                            contactNo
                                    );

                                    // A status of "CALL_BACK" gives "name\nnumber • Call back"; an
                                    // empty status leaves only the two lines.
                                    String label =
                                            fullName
                                                    + "\n"
                                                    + contactNo;

                                    if (!status.isEmpty()) {

                                        label +=
                                                " • "
                                                        + formatStatus(
                                                        status
                                                );
                                    }

                                    searchLabels.add(
                                            label
                                    );
                                }
                            }

                            // A new adapter is made for each reply over the shared label list,
                            // with each row drawn by item_crm_search_result into its
                            // txtSearchResult text view.
                            ArrayAdapter<String>
                                    adapter =
                                    new ArrayAdapter<>(
                                            CrmDialerActivity.this,
                                            R.layout.item_crm_search_result,
                                            R.id.txtSearchResult,
                                            searchLabels
                                    );

                            listSearchResults.setAdapter(
                                    adapter
                            );

                            // An empty result hides the list rather than showing a blank box.
                            listSearchResults.setVisibility(

                                    searchLabels.isEmpty()

                                            ? View.GONE

                                            : View.VISIBLE

                            );

                        } catch (Exception e) {

                            // This catches unreadable bodies and bad JSON, and it empties the
                            // lists so the rows and the data behind them stay in step.
                            clearSearchResults();

                            toast(
                                    "Invalid search response."
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable t
                    ) {

                        if (!canHandle(call)) {
                            return;
                        }

                        clearSearchResults();

                        toast(
                                "Search error: "
                                        + safeMessage(t)
                        );
                    }
                }
        );
    }

    /**
     * Empties all four lists, detaches the adapter and hides the view, so no tap can reach a row
     * whose data is gone.
     */
    private void clearSearchResults() {

        searchLabels.clear();
        searchPhones.clear();
        searchNames.clear();
        searchCustomerIds.clear();

        listSearchResults.setAdapter(null);

        listSearchResults.setVisibility(
                View.GONE
        );
    }

    /**
     * Sends the pairing code with this device's identity and the chosen SIM label. Only a
     * successful reply stores the paired state locally, which turns on command polling from the
     * next tick and closes the settings dialog.
     */
    private void pairToDesktop(
            String pairingCode,
            AlertDialog dialog
    ) {

        SharedPreferences prefs =
                getSharedPreferences(
                        "dialer_settings",
                        MODE_PRIVATE
                );

        // A LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> body =
                new LinkedHashMap<>();

        body.put(
                "pairing_code",
                pairingCode
        );

        // The same ANDROID_ID goes with unpairing and command polling, so all three requests name
        // this device the same way.
        body.put(
                "device_id",
                getAndroidDeviceId()
        );

        body.put(
                "device_name",
                Build.MANUFACTURER
                        + " "
                        + Build.MODEL
        );

        // The positive button saved the spinner's SIM label with apply just before calling here,
        // and apply updates the in-memory preferences at once, so this read sees that choice.
        body.put(
                "sim_label",
                prefs.getString(
                        "selected_sim_label",
                        "Unknown SIM"
                )
        );

        // A second PAIR tap cancels the first request, and only the newest reply is handled.
        cancelCall(pairCall);

        pairCall =
                mobileApi.confirmCrmPairing(
                        bearerToken(),
                        body
                );

        pairCall.enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {

                        if (!canHandle(call)) {
                            return;
                        }

                        try {

                            JSONObject json =
                                    new JSONObject(
                                            getResponseText(
                                                    response
                                            )
                                    );

                            boolean success =
                                    json.optBoolean(
                                            "success",
                                            false
                                    );

                            // On a rejected code the dialog stays open, so the user can fix it and
                            // try again.
                            if (!success) {

                                toast(
                                        json.optString(
                                                "message",
                                                "Pairing failed."
                                        )
                                );

                                return;
                            }

                            // Once desktop_paired is true, pollNextCommand starts sending requests
                            // on its next tick.
                            prefs.edit()

                                    .putBoolean(
                                            "desktop_paired",
                                            true
                                    )

                                    .putString(
                                            "pairing_code",
                                            pairingCode
                                    )

                                    .putString(
                                            "paired_device_name",
                                            Build.MANUFACTURER
                                                    + " "
                                                    + Build.MODEL
                                    )

                                    .apply();

                            toast(
                                    "Desktop paired successfully."
                            );

                            dialog.dismiss();

                            updateDeviceStatus();

                        } catch (Exception e) {

                            toast(
                                    "Invalid pairing response."
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable t
                    ) {

                        if (!canHandle(call)) {
                            return;
                        }

                        toast(
                                "Pairing error: "
                                        + safeMessage(t)
                        );
                    }
                }
        );
    }

    /**
     * Asks the server to unpair this device and clears the local pairing keys only after the
     * server confirms, so a failed request leaves the device paired both locally and in the
     * dialog.
     */
    private void disconnectPairing(
            AlertDialog dialog
    ) {

        Map<String, Object> body =
                new LinkedHashMap<>();

        body.put(
                "device_id",
                getAndroidDeviceId()
        );

        cancelCall(unpairCall);

        unpairCall =
                mobileApi.unpairCrmDevice(
                        bearerToken(),
                        body
                );

        unpairCall.enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {

                        if (!canHandle(call)) {
                            return;
                        }

                        try {

                            JSONObject json =
                                    new JSONObject(
                                            getResponseText(
                                                    response
                                            )
                                    );

                            boolean success =
                                    json.optBoolean(
                                            "success",
                                            false
                                    );

                            if (!success) {

                                toast(
                                        json.optString(
                                                "message",
                                                "Unable to disconnect."
                                        )
                                );

                                return;
                            }

                            // Only the pairing keys go; the SIM, auto-next and delay settings
                            // stay.
                            clearLocalPairing();

                            toast(
                                    "Device disconnected."
                            );

                            dialog.dismiss();

                            updateDeviceStatus();

                        } catch (Exception e) {

                            toast(
                                    "Invalid disconnect response."
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable t
                    ) {

                        if (!canHandle(call)) {
                            return;
                        }

                        toast(
                                "Disconnect error: "
                                        + safeMessage(t)
                        );
                    }
                }
        );
    }

    /**
     * Removes exactly the three keys that pairToDesktop writes; with desktop_paired gone, its
     * default of false stops command polling.
     */
    private void clearLocalPairing() {

        SharedPreferences prefs =
                getSharedPreferences(
                        "dialer_settings",
                        MODE_PRIVATE
                );

        prefs.edit()

                .remove("desktop_paired")
                .remove("pairing_code")
                .remove("paired_device_name")

                .apply();
    }

    /**
     * Refreshes the connection, dialer and SIM texts from dialer_settings. It overwrites the
     * dialer status, so calling it during a call replaces "Call active".
     */
    private void updateDeviceStatus() {

        SharedPreferences prefs =
                getSharedPreferences(
                        "dialer_settings",
                        MODE_PRIVATE
                );

        boolean paired =
                prefs.getBoolean(
                        "desktop_paired",
                        false
                );

        txtConnectionStatus.setText(
                paired
                        ? "Desktop connected"
                        : "Desktop not paired"
        );

        txtDialerStatus.setText(
                paired
                        ? "Ready"
                        : "Mobile dialer ready"
        );

        txtSelectedSim.setText(
                prefs.getString(
                        "selected_sim_label",
                        "Select SIM"
                )
        );
    }

    /**
     * Asks the server for the next command for this device. It acts only on a reply with a
     * positive id, a phone that is not blank and type CALL. Such a command is reported as picked
     * and then dialed.
     */
    private void pollNextCommand() {

        SharedPreferences prefs =
                getSharedPreferences(
                        "dialer_settings",
                        MODE_PRIVATE
                );

        boolean paired =
                prefs.getBoolean(
                        "desktop_paired",
                        false
                );

        // Reading the flag on every tick lets pairing and unpairing take effect within one poll
        // interval without restarting the loop.
        if (!paired) {
            return;
        }

        // A poll still waiting for its reply is cancelled, so at most one poll request is open at
        // a time.
        cancelCall(nextCommandCall);

        nextCommandCall =
                mobileApi.getCrmNextCommand(
                        bearerToken(),
                        getAndroidDeviceId()
                );

        nextCommandCall.enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {

                        if (!canHandle(call)) {
                            return;
                        }

                        try {

                            JSONObject json =
                                    new JSONObject(
                                            getResponseText(
                                                    response
                                            )
                                    );

                            // A missing success flag reads as false, so the reply is ignored.
                            if (!json.optBoolean(
                                    "success"
                            )) {
                                return;
                            }

                            JSONObject command =
                                    json.optJSONObject(
                                            "command"
                                    );

                            if (command == null) {
                                return;
                            }

                            // A missing id reads as 0, which the positive-id check below rejects.
                            int commandId =
                                    command.optInt(
                                            "id"
                                    );

                            String commandType =
                                    command.optString(
                                            "command_type"
                                    );

                            String phone =
                                    command.optString(
                                            "phone"
                                    );

                            if (commandId <= 0) {
                                return;
                            }

                            if (phone.trim().isEmpty()) {
                                return;
                            }

                            // The match ignores case, so "call" and "Call" are accepted. Any other
                            // type is ignored and is not reported as picked.
                            if (!"CALL".equalsIgnoreCase(
                                    commandType
                            )) {
                                return;
                            }

                            // Reported before dialing, so it is sent whether callPhone then places
                            // the call, waits for permission or fails.
                            markCommandPicked(
                                    commandId
                            );

                            // runOnUiThread runs the block right away on the main thread, or posts
                            // it there from any other thread, because the toast and the call must
                            // start from the main thread.
                            runOnUiThread(() -> {

                                toast(
                                        "Calling "
                                                + phone
                                );

                                callPhone(
                                        phone
                                );
                            });

                        } catch (Exception ignored) {
                        }
                    }

                    // Failures, including polls cancelled by the next tick, are ignored because
                    // the loop retries on its own.
                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable t
                    ) {
                    }
                }
        );
    }

    /**
     * Tells the server a command has been taken and ignores the reply; a new mark cancels an
     * earlier mark that has not finished.
     */
    private void markCommandPicked(
            int commandId
    ) {

        cancelCall(markPickedCall);

        markPickedCall =
                mobileApi.markCrmCommandPicked(
                        bearerToken(),
                        commandId
                );

        markPickedCall.enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {
                    }

                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable t
                    ) {
                    }
                }
        );
    }

    /**
     * Places a call to the number, on the saved SIM when a phone account matches it and through
     * the default route otherwise; errors become a toast.
     */
    private void callPhone(
            String phone
    ) {

        // Without CALL_PHONE this keeps the number, asks for the permission and returns. The
        // number is dialed from onRequestPermissionsResult once it is granted.
        if (ActivityCompat.checkSelfPermission(

                this,

                Manifest.permission
                        .CALL_PHONE

        ) != PackageManager.PERMISSION_GRANTED) {

            // Only one number waits for the permission; a second command that arrives before the
            // answer replaces it.
            pendingCallPhone = phone;

            ActivityCompat.requestPermissions(

                    this,

                    new String[]{
                            Manifest.permission
                                    .CALL_PHONE
                    },

                    CALL_PERMISSION_CODE

            );

            return;
        }

        try {

            SharedPreferences prefs =
                    getSharedPreferences(
                            "dialer_settings",
                            MODE_PRIVATE
                    );

            // -1 means no SIM has been chosen, which includes the "No SIM detected" placeholder.
            int selectedSimId =
                    prefs.getInt(
                            "selected_sim_id",
                            -1
                    );

            TelecomManager telecomManager =
                    (TelecomManager)
                            getSystemService(
                                    TELECOM_SERVICE
                            );

            // fromParts encodes the number as the scheme-specific part, so characters such as '#'
            // stay part of the number instead of starting a fragment.
            Uri phoneUri =
                    Uri.fromParts(

                            "tel",

                            phone,

                            null

                    );

            Bundle extras =
                    new Bundle();

            // With the telecom service present and a SIM chosen, the call goes through placeCall
            // so a phone account can be given; otherwise ACTION_CALL uses the system's default
            // account.
            if (telecomManager != null
                    && selectedSimId != -1) {

                List<PhoneAccountHandle>
                        accounts =
                        telecomManager
                                .getCallCapablePhoneAccounts();

                // Pick the phone account whose id refers to the selected subscription.
                for (
                        PhoneAccountHandle
                                handle :
                        accounts
                ) {

                    // The account id must equal the subscription id, so id 3 does not match "13".
                    if (handle
                            .getId()
                            .equals(

                                    String.valueOf(
                                            selectedSimId
                                    )

                            )) {

                        extras.putParcelable(

                                TelecomManager
                                        .EXTRA_PHONE_ACCOUNT_HANDLE,

                                handle

                        );

                        break;
                    }
                }

                // When no account matched, extras stays empty and the system chooses the account.
                telecomManager.placeCall(

                        phoneUri,

                        extras

                );

            } else {

                // ACTION_CALL dials without a confirmation screen, which is why CALL_PHONE is
                // checked before this point.
                Intent callIntent =
                        new Intent(

                                Intent.ACTION_CALL

                        );

                callIntent.setData(
                        phoneUri
                );

                startActivity(
                        callIntent
                );
            }

        } catch (Exception e) {

            // This catches exceptions such as a SecurityException from the telecom service and
            // shows them instead of crashing.
            toast(
                    "Call error: "
                            + safeMessage(e)
            );
        }
    }

    /**
     * Creates the listener that turns call-state changes into status text and, after a real call
     * ends, into a scheduled next-lead fetch. It is attached and detached elsewhere.
     */
    private void initializeCallListener() {

        telephonyManager =
                (TelephonyManager)
                        getSystemService(
                                TELEPHONY_SERVICE
                        );

        phoneStateListener =
                new PhoneStateListener() {

                    @Override
                    public void onCallStateChanged(
                            int state,
                            String phoneNumber
                    ) {

                        super.onCallStateChanged(
                                state,
                                phoneNumber
                        );

                        switch (state) {

                            // Outgoing calls go from IDLE to OFFHOOK without RINGING, so this flag
                            // marks an incoming ring.
                            case TelephonyManager
                                    .CALL_STATE_RINGING:

                                wasRinging = true;

                                txtDialerStatus.setText(
                                        "Ringing"
                                );

                                break;

                            case TelephonyManager
                                    .CALL_STATE_OFFHOOK:

                                wasOffhook = true;

                                txtDialerStatus.setText(
                                        "Call active"
                                );

                                break;

                            // A ring without going off-hook shows "No answer", any off-hook shows
                            // "Call ended", and an IDLE with neither, such as the first state
                            // reported after attaching, shows "Ready".
                            case TelephonyManager
                                    .CALL_STATE_IDLE:

                                if (wasRinging
                                        && !wasOffhook) {

                                    txtDialerStatus.setText(
                                            "No answer"
                                    );

                                } else if (
                                        wasOffhook
                                ) {

                                    txtDialerStatus.setText(
                                            "Call ended"
                                    );

                                } else {

                                    txtDialerStatus.setText(
                                            "Ready"
                                    );
                                }

                                // Worked out before the flags are reset, since the reset would
                                // otherwise hide that a call happened.
                                boolean callFinished =

                                        wasRinging
                                                || wasOffhook;

                                wasRinging =
                                        false;

                                wasOffhook =
                                        false;

                                // Only a ring or off-hook leads to the next customer, so the IDLE
                                // reported when the listener attaches does not advance the queue.
                                if (callFinished) {

                                    scheduleNextLead();
                                }

                                break;
                        }
                    }
                };
    }

    /**
     * Rebuilds the two SIM lists from the active subscriptions. Without READ_PHONE_STATE it asks
     * for permission and leaves both lists empty until the permission result calls it again.
     */
    private void loadAvailableSims() {

        // Clearing first keeps the lists from doubling when the permission result calls this a
        // second time.
        simLabels.clear();
        simSubscriptionIds.clear();

        if (ActivityCompat.checkSelfPermission(

                this,

                Manifest.permission
                        .READ_PHONE_STATE

        ) != PackageManager.PERMISSION_GRANTED) {

            // Both permissions are requested together, but only READ_PHONE_STATE, the first entry,
            // is checked here and in the permission result.
            ActivityCompat.requestPermissions(

                    this,

                    new String[]{
                            Manifest.permission
                                    .READ_PHONE_STATE,
                            Manifest.permission
                                    .READ_PHONE_NUMBERS
                    },

                    PHONE_PERMISSION_CODE

            );

            return;
        }

        SubscriptionManager manager =
                (SubscriptionManager)
                        getSystemService(
                                Context
                                        .TELEPHONY_SUBSCRIPTION_SERVICE
                        );

        if (manager == null) {

            setNoSimDetected();
            return;
        }

        List<SubscriptionInfo>
                subscriptions =
                manager
                        .getActiveSubscriptionInfoList();

        if (
                subscriptions == null
                        || subscriptions.isEmpty()
        ) {

            setNoSimDetected();
            return;
        }

        for (
                SubscriptionInfo info :
                subscriptions
        ) {

            // Slot indexes start at 0, so the first slot is shown as "SIM 1".
            int slot =
                    info
                            .getSimSlotIndex()
                            + 1;

            // String.valueOf turns a null carrier name into the text "null" instead of throwing.
            String carrier =
                    String.valueOf(
                            info.getCarrierName()
                    );

            simLabels.add(
                    "SIM "
                            + slot
                            + " • "
                            + carrier
            );

            simSubscriptionIds.add(
                    info
                            .getSubscriptionId()
            );
        }

        SharedPreferences prefs =
                getSharedPreferences(
                        "dialer_settings",
                        MODE_PRIVATE
                );

        // On first run the first SIM is saved, so desktop calls have an account before the user
        // opens settings. A choice saved earlier is kept.
        if (
                prefs.getInt(
                        "selected_sim_id",
                        -1
                ) == -1
                        && !simSubscriptionIds
                        .isEmpty()
        ) {

            prefs.edit()

                    .putInt(

                            "selected_sim_id",

                            simSubscriptionIds.get(0)

                    )

                    .putString(

                            "selected_sim_label",

                            simLabels.get(0)

                    )

                    .apply();
        }

        // The list is not empty at this point, so the fallback to the first label cannot go out of
        // range.
        txtSelectedSim.setText(

                prefs.getString(

                        "selected_sim_label",

                        simLabels.get(0)

                )

        );
    }

    /**
     * Puts one placeholder entry in both lists so the spinner has a row. Its id of -1 equals the
     * "none chosen" value, which sends calls through ACTION_CALL.
     */
    private void setNoSimDetected() {

        simLabels.clear();
        simSubscriptionIds.clear();

        simLabels.add(
                "No SIM detected"
        );

        simSubscriptionIds.add(
                -1
        );

        txtSelectedSim.setText(
                "No SIM detected"
        );
    }

    /**
     * Attaches the call listener when the telephony service, the listener and READ_PHONE_STATE are
     * all present; onStart and the permission result both call it.
     */
    private void startCallStateListener() {

        if (telephonyManager == null
                || phoneStateListener == null) {

            return;
        }

        if (ActivityCompat.checkSelfPermission(

                this,

                Manifest.permission
                        .READ_PHONE_STATE

        ) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        telephonyManager.listen(

                phoneStateListener,

                PhoneStateListener
                        .LISTEN_CALL_STATE

        );
    }

    /**
     * LISTEN_NONE detaches the listener, so call states are not tracked while the screen is
     * stopped.
     */
    private void stopCallStateListener() {

        if (telephonyManager != null
                && phoneStateListener != null) {

            telephonyManager.listen(

                    phoneStateListener,

                    PhoneStateListener
                            .LISTEN_NONE

            );
        }
    }

    /**
     * After a finished call, posts one fetchNextLead on the polling handler when auto-next is on;
     * each finished call adds one more delayed fetch.
     */
    private void scheduleNextLead() {

        SharedPreferences prefs =
                getSharedPreferences(
                        "dialer_settings",
                        MODE_PRIVATE
                );

        boolean autoNext =
                prefs.getBoolean(
                        "auto_next",
                        true
                );

        if (!autoNext) {
            return;
        }

        // A saved "12" gives 12 seconds; "0", an empty string or "abc" gives the fallback of 5.
        int delaySeconds =
                parsePositiveInteger(

                        prefs.getString(

                                "call_delay",

                                "5"

                        ),

                        5

                );

        // Multiplying by a long keeps large delays from overflowing: 3,000,000 seconds gives
        // 3,000,000,000 ms, which is above the int maximum.
        pollingHandler.postDelayed(
                this::fetchNextLead,
                delaySeconds * 1000L
        );
    }

    private String bearerToken() {

        // An empty token would give "Bearer " alone, but onCreate closes the screen first in that
        // case.
        return "Bearer " + token;
    }

    /**
     * Safe with null, which covers request fields that were never set, as in onDestroy after an
     * early finish.
     */
    private void cancelCall(
            Call<?> call
    ) {

        if (call != null
                && !call.isCanceled()) {

            call.cancel();
        }
    }

    /**
     * Stops a callback from touching views after its request has been replaced or the activity is
     * closing; each reply handler checks this first.
     */
    private boolean canHandle(
            Call<?> call
    ) {

        return call != null

                && !call.isCanceled()

                && !isFinishing()

                && !isDestroyed();
    }

    /**
     * Returns the success body, or else the error body, so a server error's JSON message can still
     * be shown. With neither it returns "{}", which parses to success false. string() reads the
     * body once and closes it.
     */
    private String getResponseText(
            Response<ResponseBody> response
    ) throws IOException {

        if (response.isSuccessful()
                && response.body() != null) {

            return response.body().string();
        }

        if (response.errorBody() != null) {

            return response.errorBody().string();
        }

        return "{}";
    }

    /**
     * ANDROID_ID identifies this device in the pair, unpair and poll requests; it stays the same
     * across launches of the app.
     */
    private String getAndroidDeviceId() {

        return Settings.Secure.getString(

                getContentResolver(),

                Settings.Secure.ANDROID_ID

        );
    }

    private void toast(
            String message
    ) {

        Toast.makeText(
                this,
                message,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * A null exception, a null message or a blank message all give "Unknown error".
     */
    private String safeMessage(
            Throwable t
    ) {

        if (t == null
                || t.getMessage() == null
                || t.getMessage()
                .trim()
                .isEmpty()) {

            return "Unknown error";
        }

        return t.getMessage();
    }

    /**
     * Any parse failure, including null or "7.5", returns the default, and so does a value of 0 or
     * below; "30" gives 30.
     */
    private int parsePositiveInteger(
            String value,
            int defaultValue
    ) {

        try {

            int number =
                    Integer.parseInt(
                            value
                    );

            return number > 0
                    ? number
                    : defaultValue;

        } catch (Exception e) {

            return defaultValue;
        }
    }

    /**
     * "  NOT_INTERESTED " becomes "not interested" and then "Not interested". Locale.ROOT keeps
     * the lowercasing the same on every device locale. Null or blank gives "Pending".
     */
    private String formatStatus(
            String value
    ) {

        if (value == null) {
            return "Pending";
        }

        value =
                value.trim()
                        .replace(
                                "_",
                                " "
                        )
                        .toLowerCase(Locale.ROOT);

        if (value.isEmpty()) {
            return "Pending";
        }

        return Character.toUpperCase(
                value.charAt(0)
        ) + value.substring(1);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // Only the first result is checked. For the phone request that is READ_PHONE_STATE, the
        // permission that the SIM load and the listener check.
        boolean granted =
                grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // With READ_PHONE_STATE granted, the SIMs and the call listener start now, not on the
        // next start of the screen.
        if (requestCode == PHONE_PERMISSION_CODE && granted) {

            loadAvailableSims();
            startCallStateListener();
        }

        if (requestCode == CALL_PERMISSION_CODE) {

            // The pending number is cleared whether or not the permission was granted, so a denied
            // number is never dialed later.
            String phone = pendingCallPhone;
            pendingCallPhone = null;

            if (granted && phone != null) {

                callPhone(phone);
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The flag must be set before posting, or the first run would return at once and the chain
        // would never start.
        pollingActive = true;

        // Removing first keeps a second start from leaving two polling chains running.
        pollingHandler.removeCallbacks(
                commandPollingRunnable
        );

        // post runs the first poll on the next loop pass instead of waiting a full interval.
        pollingHandler.post(
                commandPollingRunnable
        );

        startCallStateListener();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Clearing the flag also stops a tick that is already running from scheduling another.
        pollingActive = false;

        pollingHandler.removeCallbacks(
                commandPollingRunnable
        );

        stopCallStateListener();
    }

    @Override
    protected void onDestroy() {

        pollingActive = false;

        // A null token removes everything on the handler, including next-lead fetches from
        // scheduleNextLead that onStop left queued.
        pollingHandler.removeCallbacksAndMessages(
                null
        );

        // Drops a pending debounced search so it cannot start a request after destroy.
        searchHandler.removeCallbacksAndMessages(
                null
        );

        stopCallStateListener();

        // Every request is cancelled, so any callback that still fires sees isCanceled and returns
        // through canHandle.
        cancelCall(nextLeadCall);
        cancelCall(searchLeadCall);
        cancelCall(pairCall);
        cancelCall(unpairCall);
        cancelCall(nextCommandCall);
        cancelCall(markPickedCall);

        // The base class is called last, after all handlers, listeners and requests are released.
        super.onDestroy();
    }
}
