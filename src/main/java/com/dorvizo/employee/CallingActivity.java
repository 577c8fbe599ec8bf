/*
 * Lets an employee dial a lead passed in by the launching intent, follow the call's progress and
 * send an outcome to the server. onCreate reads the saved token and the intent extras, wires the
 * buttons and builds a phone state listener. That listener is registered only when
 * READ_PHONE_STATE is granted, either at creation, in onStart or from the permission reply, and it
 * is unregistered in onStop and onDestroy. Dialing requires CALL_PHONE and then goes through
 * TelecomManager with the chosen SIM account, or through a plain ACTION_CALL intent. A main-looper
 * handler drives a one-second timer whose count becomes the duration that saveCallResult posts
 * through MobileApi before finishing with RESULT_OK on success.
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
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallingActivity extends AppCompatActivity {

    /**
     * Distinct request codes let onRequestPermissionsResult tell the call permission reply apart
     * from the phone state reply.
     */
    private static final int CALL_PERMISSION_CODE = 201;
    private static final int PHONE_STATE_PERMISSION_CODE = 202;

    private TextView txtCallingLeadName;
    private TextView txtCallingLeadPhone;
    private TextView txtCallTimer;
    private TextView txtCallStatus;
    private TextView txtSelectedSim;

    private Button btnAnswered;
    private Button btnNoAnswer;
    private Button btnBusy;
    private Button btnCallback;
    private Button btnStartCall;

    private ImageButton btnBack;

    private EditText etCallNotes;

    private MobileApi mobileApi;
    /**
     * Kept so onDestroy can cancel a request still in flight; both callbacks check isCanceled and
     * then skip all UI work.
     */
    private Call<ResponseBody> saveResultCall;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;

    /**
     * Bound to the main looper so every timer tick runs on the UI thread, where txtCallTimer may
     * be updated.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    /**
     * Count of the next value to show: timerRunnable displays it and then increments it, so right
     * after 00:05 appears it holds 6.
     */
    private int seconds = 0;
    private boolean timerRunning = false;
    /**
     * Guards against double submission: set before the request is sent, cleared in either
     * callback, and also blocks confirmExit while a save is pending.
     */
    private boolean savingResult = false;
    /**
     * Set only once a call has been handed to the system, so an IDLE report that arrives before
     * dialing leaves the status text alone.
     */
    private boolean callStarted = false;
    /**
     * This flag and wasOffhook record which states were seen during the current call so the IDLE
     * branch can tell a ring that was never picked up from a connected call; IDLE resets both.
     */
    private boolean wasRinging = false;
    private boolean wasOffhook = false;

    /**
     * Zero means the extra was absent; saveCallResult refuses to save while this is not positive.
     */
    private int queueId = 0;
    private int leadId = 0;

    private String leadName = "";
    private String leadPhone = "";
    private String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);

        // Order matters: views must exist before loadCallData writes text into them, and the
        // listener must be built before requestPhoneStatePermissionIfNeeded can register it.
        initializeViews();
        loadSession();
        initializeApi();
        loadCallData();
        initializeActions();
        initializeCallStateListener();
        updateSelectedSim();
        requestPhoneStatePermissionIfNeeded();
    }

    private void initializeViews() {
        txtCallingLeadName = findViewById(R.id.txtCallingLeadName);
        txtCallingLeadPhone = findViewById(R.id.txtCallingLeadPhone);

        txtCallTimer = findViewById(R.id.txtCallTimer);
        txtCallStatus = findViewById(R.id.txtCallStatus);
        txtSelectedSim = findViewById(R.id.txtSelectedSim);

        btnAnswered = findViewById(R.id.btnAnswered);
        btnNoAnswer = findViewById(R.id.btnNoAnswer);
        btnBusy = findViewById(R.id.btnBusy);
        btnCallback = findViewById(R.id.btnCallback);

        btnStartCall = findViewById(R.id.btnStartCall);
        btnBack = findViewById(R.id.btnBack);

        etCallNotes = findViewById(R.id.etCallNotes);
    }

    private void loadSession() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "employee_app",
                MODE_PRIVATE
        );

        // A missing token falls back to an empty string, which saveCallResult treats as an expired
        // session.
        token = sharedPreferences.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void loadCallData() {
        Intent intent = getIntent();

        queueId = intent.getIntExtra("queue_id", 0);
        leadId = intent.getIntExtra("lead_id", 0);

        leadName = intent.getStringExtra("lead_name");
        leadPhone = intent.getStringExtra("lead_phone");

        // A missing or blank name is shown as a fixed fallback label; a missing phone becomes an
        // empty string, which startPhoneCall rejects before any permission check.
        if (leadName == null || leadName.trim().isEmpty()) {
            leadName = "Customer";
        }

        if (leadPhone == null) {
            leadPhone = "";
        }

        leadPhone = leadPhone.trim();

        txtCallingLeadName.setText(leadName);
        txtCallingLeadPhone.setText(leadPhone);

        txtCallStatus.setText("Ready to call");
        txtCallTimer.setText("00:00");
    }

    /**
     * Each result button sends a fixed status string as call_status; all four go through the same
     * saveCallResult guard.
     */
    private void initializeActions() {
        btnBack.setOnClickListener(view -> confirmExit());

        btnStartCall.setOnClickListener(view -> startPhoneCall());

        btnAnswered.setOnClickListener(view ->
                saveCallResult("ANSWERED")
        );

        btnNoAnswer.setOnClickListener(view ->
                saveCallResult("NO_ANSWER")
        );

        btnBusy.setOnClickListener(view ->
                saveCallResult("BUSY")
        );

        btnCallback.setOnClickListener(view ->
                saveCallResult("CALLBACK")
        );
    }

    /**
     * When CALL_PHONE is missing, the permission is requested and the call is placed later from
     * onRequestPermissionsResult, only if it is granted.
     */
    private void startPhoneCall() {
        if (leadPhone.isEmpty()) {
            Toast.makeText(
                    this,
                    "Customer mobile number is missing.",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
        ) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    CALL_PERMISSION_CODE
            );

            return;
        }

        placeDirectCall();
    }

    private void placeDirectCall() {
        try {
            SharedPreferences dialerSettings = getSharedPreferences(
                    "dialer_settings",
                    MODE_PRIVATE
            );

            // A value of -1 means no SIM has been chosen, which skips the account lookup and leads
            // to the ACTION_CALL path.
            int selectedSimId = dialerSettings.getInt("selected_sim_id", -1);

            TelecomManager telecomManager =
                    (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

            Uri phoneUri = Uri.fromParts("tel", leadPhone, null);

            Bundle extras = new Bundle();

            PhoneAccountHandle selectedAccountHandle = null;

            if (telecomManager != null && selectedSimId != -1) {
                // If CALL_PHONE is no longer granted here, the method returns without dialing and
                // without setting callStarted.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                List<PhoneAccountHandle> accounts =
                        telecomManager.getCallCapablePhoneAccounts();

                if (accounts != null) {
                    // Use the call-capable account whose id is the selected SIM id
                    for (PhoneAccountHandle account : accounts) {
                        if (account == null || account.getId() == null) {
                            continue;
                        }

                        String accountId = account.getId();

                        // Account ids are compared as strings, so a saved id of 2 matches an
                        // account whose getId() is "2"; when nothing matches,
                        // selectedAccountHandle stays null.
                        if (accountId.equals(String.valueOf(selectedSimId))) {
                            selectedAccountHandle = account;
                            break;
                        }
                    }
                }
            }

            // With a matched account, placeCall routes the call through that SIM; otherwise the
            // ACTION_CALL intent leaves the choice of account to the system.
            if (telecomManager != null && selectedAccountHandle != null) {
                extras.putParcelable(
                        TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                        selectedAccountHandle
                );

                telecomManager.placeCall(phoneUri, extras);
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(phoneUri);

                startActivity(callIntent);
            }

            // The start button is disabled once the call is handed off, so a second tap cannot
            // dial again.
            callStarted = true;

            txtCallStatus.setText("Calling customer...");
            btnStartCall.setEnabled(false);

            // Without call state updates the timer starts right away
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED) {

                startTimer();
            }

        } catch (SecurityException e) {
            // A SecurityException from placeCall or startActivity ends here, after callStarted was
            // left unset.
            Toast.makeText(
                    this,
                    "Call permission is required.",
                    Toast.LENGTH_LONG
            ).show();

        } catch (Exception e) {
            // Any other failure re-enables the start button so the user can try again.
            btnStartCall.setEnabled(true);

            Toast.makeText(
                    this,
                    "Unable to start call: " + safeMessage(e),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Each tick formats seconds as minutes and seconds, so 125 becomes 2 and 5 and shows "02:05".
     * It then reschedules itself 1000 ms later until timerRunning is cleared. Minutes are not
     * capped, so a call longer than 99 minutes shows three digits.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Catches a tick that was already dequeued when stopTimer ran, so the chain ends
            // instead of posting again.
            if (!timerRunning) {
                return;
            }

            int minutes = seconds / 60;
            int remainingSeconds = seconds % 60;

            txtCallTimer.setText(String.format(
                    Locale.getDefault(),
                    "%02d:%02d",
                    minutes,
                    remainingSeconds
            ));

            seconds++;

            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Calling this while the timer runs does nothing. A later start resets the count to zero, and
     * removeCallbacks before post keeps a single chain of ticks.
     */
    private void startTimer() {
        if (timerRunning) {
            return;
        }

        timerRunning = true;
        seconds = 0;

        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.post(timerRunnable);
    }

    /**
     * The count is kept rather than reset, so saveCallResult can still read the duration after the
     * call has ended.
     */
    private void stopTimer() {
        timerRunning = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    private void initializeCallStateListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (!callStarted) {
                            return;
                        }

                        // RINGING followed by IDLE with no OFFHOOK shows "No answer"; any path
                        // through OFFHOOK shows the prompt to pick a result.
                        if (wasRinging && !wasOffhook) {
                            txtCallStatus.setText("No answer");
                        } else {
                            txtCallStatus.setText("Call ended \u2014 select result");
                        }

                        stopTimer();

                        wasRinging = false;
                        wasOffhook = false;
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        wasRinging = true;

                        txtCallStatus.setText("Ringing...");
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        wasOffhook = true;

                        txtCallStatus.setText("Call connected");

                        // When phone state is readable, the timer starts only at OFFHOOK; without
                        // that permission, placeDirectCall starts it at dial time instead.
                        if (!timerRunning) {
                            startTimer();
                        }
                        break;
                }
            }
        };
    }

    /**
     * If the permission is already granted, the listener is registered now; otherwise registration
     * waits for the PHONE_STATE_PERMISSION_CODE reply.
     */
    private void requestPhoneStatePermissionIfNeeded() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED) {

            startCallStateListener();
            return;
        }

        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                PHONE_STATE_PERMISSION_CODE
        );
    }

    private void startCallStateListener() {
        // getSystemService may return null, so no listener can be registered then; the permission
        // is checked again because listen needs READ_PHONE_STATE.
        if (telephonyManager == null || phoneStateListener == null) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
        ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        telephonyManager.listen(
                phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE
        );
    }

    /**
     * LISTEN_NONE unregisters the listener; this runs from onStop and onDestroy, and onStart
     * registers it again whenever the screen becomes visible.
     */
    private void stopCallStateListener() {
        if (telephonyManager == null || phoneStateListener == null) {
            return;
        }

        telephonyManager.listen(
                phoneStateListener,
                PhoneStateListener.LISTEN_NONE
        );
    }

    private void saveCallResult(String callStatus) {
        if (savingResult) {
            return;
        }

        // Checks run in order: an in-flight save, then the queue id, then the token. Any failed
        // check returns before the buttons are disabled.
        if (queueId <= 0) {
            Toast.makeText(
                    this,
                    "Queue ID is missing.",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        if (token == null || token.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Session expired. Please log in again.",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        savingResult = true;
        setResultButtonsEnabled(false);

        String notes = etCallNotes.getText().toString().trim();

        // The timer increments after each display, so the last shown value is seconds - 1
        int durationSeconds = Math.max(seconds - 1, 0);

        // ANDROID_ID can come back null; the body then carries an empty string instead.
        String deviceId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

        Map<String, Object> body = new HashMap<>();

        body.put("queue_id", queueId);
        body.put("lead_id", leadId);
        body.put("mobile_number", leadPhone);
        body.put("call_status", callStatus);
        body.put("duration_seconds", durationSeconds);
        body.put("device_name", deviceName.trim());
        body.put("device_id", deviceId == null ? "" : deviceId);
        body.put("notes", notes);

        // The token is trimmed and sent as a Bearer authorization value alongside the field map.
        saveResultCall = mobileApi.saveDialerCallResult(
                "Bearer " + token.trim(),
                body
        );

        saveResultCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // When the request was canceled or the activity is closing, no UI is touched and
                // savingResult is left set.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                savingResult = false;

                try {
                    // The body is read before the status check; readResponseText picks the error
                    // body for non-2xx replies.
                    String responseText = readResponseText(response);

                    // A 401 is handled before any parsing, so the reply body does not need to be
                    // JSON in that case.
                    if (response.code() == 401) {
                        setResultButtonsEnabled(true);

                        Toast.makeText(
                                CallingActivity.this,
                                "Session expired. Please log in again.",
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    if (responseText == null || responseText.trim().isEmpty()) {
                        setResultButtonsEnabled(true);

                        Toast.makeText(
                                CallingActivity.this,
                                "Empty response from server.",
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    // A body that is not JSON throws here and is reported by the generic catch
                    // below.
                    JSONObject json = new JSONObject(responseText);

                    // Both the HTTP status and the success field must agree, so a 200 reply with
                    // success false shows the server message and re-enables the buttons.
                    boolean success = response.isSuccessful()
                            && json.optBoolean("success", false);

                    if (success) {
                        Toast.makeText(
                                CallingActivity.this,
                                json.optString("message", "Call result saved."),
                                Toast.LENGTH_SHORT
                        ).show();

                        // RESULT_OK tells the launching activity that a result was stored; the
                        // buttons stay disabled because the screen is closing.
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }

                    setResultButtonsEnabled(true);

                    Toast.makeText(
                            CallingActivity.this,
                            json.optString("message", "Unable to save call result."),
                            Toast.LENGTH_LONG
                    ).show();

                } catch (Exception e) {
                    setResultButtonsEnabled(true);

                    Toast.makeText(
                            CallingActivity.this,
                            "Unable to read server response.",
                            Toast.LENGTH_LONG
                    ).show();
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

                savingResult = false;

                setResultButtonsEnabled(true);

                Toast.makeText(
                        CallingActivity.this,
                        "Unable to connect to the server. Check your internet connection.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * string() reads the whole body in one go; a missing body yields an empty string, which
     * onResponse reports as an empty response.
     */
    private String readResponseText(Response<ResponseBody> response)
            throws Exception {

        ResponseBody responseBody = response.isSuccessful()
                ? response.body()
                : response.errorBody();

        if (responseBody == null) {
            return "";
        }

        return responseBody.string();
    }

    private void setResultButtonsEnabled(boolean enabled) {
        btnAnswered.setEnabled(enabled);
        btnNoAnswer.setEnabled(enabled);
        btnBusy.setEnabled(enabled);
        btnCallback.setEnabled(enabled);
    }

    /**
     * Only the label is shown here; placeDirectCall reads the separate selected_sim_id key from
     * the same preferences file.
     */
    private void updateSelectedSim() {
        SharedPreferences prefs = getSharedPreferences(
                "dialer_settings",
                MODE_PRIVATE
        );

        txtSelectedSim.setText(
                prefs.getString("selected_sim_label", "Default SIM")
        );
    }

    private void confirmExit() {
        // Exiting is blocked while a save is pending, so the screen cannot close in the middle of
        // a request.
        if (savingResult) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Exit call screen?")
                .setMessage("Unsaved call result will be discarded.")
                .setPositiveButton("EXIT", (dialog, which) -> finish())
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Null or blank messages are replaced with fallback text so the toast never shows an empty
     * reason.
     */
    private String safeMessage(Throwable throwable) {
        if (throwable == null
                || throwable.getMessage() == null
                || throwable.getMessage().trim().isEmpty()) {
            return "Unknown error";
        }

        return throwable.getMessage().trim();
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

        if (requestCode == CALL_PERMISSION_CODE) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                placeDirectCall();
            } else {
                Toast.makeText(
                        this,
                        "Call permission is required to start a direct call.",
                        Toast.LENGTH_LONG
                ).show();
            }

            return;
        }

        // Denial is ignored here; the timer then starts at dial time in placeDirectCall.
        if (requestCode == PHONE_STATE_PERMISSION_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startCallStateListener();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back action goes through the same confirmation as the on-screen back button.
        confirmExit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Pairs with onStop, re-registering the listener each time the screen becomes visible,
        // provided the permission is held.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED) {

            startCallStateListener();
        }
    }

    @Override
    protected void onStop() {
        stopCallStateListener();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the tick chain, unregisters the listener and cancels any pending save so no
        // callback runs against a destroyed activity.
        stopTimer();
        stopCallStateListener();

        if (saveResultCall != null) {
            saveResultCall.cancel();
        }

        super.onDestroy();
    }
}
