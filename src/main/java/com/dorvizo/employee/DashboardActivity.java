/*
 * Shows the signed-in employee's home screen. It reads a saved token from the "employee_app"
 * preferences and sends the user to login when the token is blank; otherwise it loads a dashboard
 * from the server and fills in the greeting, today's attendance and the latest net pay. Taps on
 * navigation and menu entries start other screens, and two of those entries are gated by the
 * employee's position title. Time-in and time-out take the last known location and pass the action
 * and coordinates to FaceVerifyActivity, then mark the dashboard for a reload on the next
 * onResume. Each request kind is held in its own field, so a new request cancels the older one,
 * callbacks check canHandle before touching views, and onDestroy cancels all four.
 */
package com.dorvizo.employee;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Request tags. onActivityResult matches only CAMERA_REQUEST_CODE, so any capture launched for
     * face enrollment must use this same value for its image to be uploaded.
     */
    private static final int CAMERA_REQUEST_CODE = 2001;
    private static final int CAMERA_PERMISSION_CODE = 2002;
    private static final int LOCATION_PERMISSION_CODE = 1001;

    /**
     * Raw session token from preferences. bearerToken prefixes it for every API call, and a blank
     * value is treated as "no session" both in onCreate and in onResume.
     */
    private String token = "";
    /**
     * Position title used by the Tech and CRM gates. It is seeded from preferences, replaced by
     * the dashboard's position_name when the dashboard loads, and written back so the next launch
     * starts with the newest value.
     */
    private String employeePosition = "";
    /**
     * Created only after the token check passes, so it stays null on the path where onCreate
     * redirects to login.
     */
    private MobileApi mobileApi;

    /**
     * One in-flight call per kind. Starting a request cancels the held one of the same kind, and
     * the older call's callback is then dropped by canHandle.
     */
    private Call<ResponseBody> dashboardCall;
    private Call<ResponseBody> logoutCall;
    private Call<ResponseBody> attendanceCall;
    private Call<ResponseBody> faceEnrollCall;

    private TextView txtStaffName;
    private TextView txtStaffUsername;
    private TextView txtAttendanceStatus;
    private TextView txtNetPay;
    private TextView txtAttendanceTimes;
    private TextView txtNotifBadge;
    private ImageView imgProfile;

    private TextView navHome;
    private TextView navAttendance;
    private TextView navCrmDialer;

    private ImageView navFace;

    private TextView menuLeave;
    private TextView menuOvertime;
    private TextView menuLoan;
    private TextView menuDtr;
    private TextView menuProfile;
    private TextView menuCashAdvance;
    private TextView menuPayslip;

    private TextView menuMore;

    private TextView btnTimeIn;
    private TextView btnTimeOut;

    private ImageButton btnSettings;
    private ImageView imgNotification;

    /**
     * Registered in onCreate, before the activity starts, because activity-result launchers must
     * be registered at that stage; requestNotificationPermission only launches it.
     */
    private ActivityResultLauncher<String> notificationPermissionLauncher;

    /**
     * Set just before FaceVerifyActivity is opened. onResume consumes it once to reload the
     * attendance shown here.
     */
    private boolean refreshDashboardOnResume = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        notificationPermissionLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        isGranted -> {
                            // A denial only shows a hint and the dashboard keeps working. The
                            // permission check runs again on every creation that passes the token
                            // check.
                            if (!isGranted) {
                                Toast.makeText(
                                        this,
                                        "Please enable notifications to receive payment alerts.",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                );

        // All local session state lives in this one preferences file: token, name, email, position
        // and the messaging-token pending flag. logoutLocal wipes the whole file.
        SharedPreferences prefs =
                getSharedPreferences("employee_app", MODE_PRIVATE);

        token = prefs.getString("token", "");
        employeePosition = prefs.getString("position_name", "");

        // A blank or whitespace-only token means there is no session. goLogin finishes this
        // screen, and returning here skips binding views and the API setup, so none of those
        // fields are touched afterwards.
        if (token.trim().isEmpty()) {
            goLogin();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupNavigation();
        setupMenus();
        setupAttendanceButtons();

        // Cached name and email show immediately. When the dashboard arrives, bindDashboard
        // replaces them with a "Hi, first name" greeting and the employee number.
        txtStaffName.setText(prefs.getString("employee_name", "Employee"));
        txtStaffUsername.setText(prefs.getString("employee_email", ""));

        txtAttendanceStatus.setText("Loading dashboard...");
        txtNetPay.setText("Please wait...");

        requestNotificationPermission();
        loadDashboard();

        // A recreated screen has already opened the job's module.
        if (savedInstanceState == null) {
            openJobModule(getIntent());
        }
    }

    /** A dashboard reused by JobAlertActivity's CLEAR_TOP and SINGLE_TOP gets the job here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery, so later reads see this job
        // rather than the intent that first created the screen.
        setIntent(intent);
        openJobModule(intent);
    }

    /** Opens the technician's list for the job type that JobAlertActivity hands on as "open_module". */
    private void openJobModule(Intent intent) {
        // A missing extra gives null, which matches neither string, so a plain launch of the
        // dashboard opens nothing extra.
        String module = intent.getStringExtra("open_module");

        if ("INSTALLATION".equals(module)) {
            startActivity(
                    new Intent(this, TechnicianInstallationsActivity.class)
            );
        } else if ("REPAIR".equals(module)) {
            startActivity(
                    new Intent(this, TechnicianRepairTicketsActivity.class)
            );
        }
    }

    /**
     * Runtime notification permission exists only from API 33 (TIRAMISU), so older versions return
     * at once. An already granted permission also returns without showing a prompt.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        notificationPermissionLauncher.launch(
                Manifest.permission.POST_NOTIFICATIONS
        );
    }

    /**
     * The status, pay and time fields are looked up by ids named txtLeadName, txtReceiverLatest
     * and txtLeadStatus. Renaming those ids in activity_dashboard must be mirrored here, or
     * findViewById returns null and the first setText fails.
     */
    private void bindViews() {
        txtStaffName = findViewById(R.id.txtStaffName);
        txtStaffUsername = findViewById(R.id.txtStaffUsername);
        txtAttendanceStatus = findViewById(R.id.txtLeadName);
        txtNetPay = findViewById(R.id.txtReceiverLatest);
        txtAttendanceTimes = findViewById(R.id.txtLeadStatus);
        imgProfile = findViewById(R.id.imgProfile);

        navHome = findViewById(R.id.navHome);
        navFace = findViewById(R.id.navFace);
        navAttendance = findViewById(R.id.navAttendance);
        navCrmDialer = findViewById(R.id.navCrmDialer);

        menuLeave = findViewById(R.id.menuLeave);
        menuOvertime = findViewById(R.id.menuOvertime);
        menuLoan = findViewById(R.id.menuLoan);
        menuDtr = findViewById(R.id.menuDtr);
        menuProfile = findViewById(R.id.menuProfile);
        menuCashAdvance = findViewById(R.id.menuCashAdvance);
        menuMore = findViewById(R.id.menuMore);
        menuPayslip = findViewById(R.id.menuPayslip);

        btnTimeIn = findViewById(R.id.btnTimeIn);
        btnTimeOut = findViewById(R.id.btnTimeOut);
    }

    private void setupNavigation() {
        navHome.setOnClickListener(view ->
                startActivity(
                        new Intent(this, EmployeeAgentDashboardActivity.class)
                )
        );

        navAttendance.setOnClickListener(view ->
                startActivity(
                        new Intent(this, AttendanceCalendarActivity.class)
                )
        );

        // Without camera permission the tap only asks for it and returns. After granting, the user
        // has to tap again to reach FaceLivenessActivity.
        navFace.setOnClickListener(view -> {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.CAMERA
                        },
                        CAMERA_PERMISSION_CODE
                );
                return;
            }

            startActivity(
                    new Intent(this, FaceLivenessActivity.class)
            );
        });

        // The payslip nav slot is repurposed as the technician module entry.
        TextView navTech = findViewById(R.id.navPayslip);
        // The label and the top icon are set in code, overriding what the layout gives this slot.
        // The text and drawable therefore come from here, not from the layout.
        navTech.setText("Tech");

        navTech.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.ic_tech,
                0,
                0
        );

        // Office positions, as defined by isOfficeBased, are refused with a dialog. Any other
        // value, including an empty position, opens the technician dashboard.
        navTech.setOnClickListener(view -> {
            if (isOfficeBased(employeePosition)) {
                new AlertDialog.Builder(this)
                        .setTitle("Access Denied")
                        .setMessage("Office-based employees are not allowed to access this module.")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            startActivity(
                    new Intent(this, TechnicianDashboardActivity.class)
            );
        });

        navCrmDialer.setOnClickListener(view -> {
            // This is the reverse gate: only the five office titles accepted by canAccessCrmDialer
            // open the dialer, so an empty or unknown position is refused here.
            if (!canAccessCrmDialer(employeePosition)) {
                new AlertDialog.Builder(this)
                        .setTitle("Access Denied")
                        .setMessage("This module is available for office employees only.")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            startActivity(
                    new Intent(this, CrmDialerActivity.class)
            );
        });
    }

    /**
     * Menu entries start their screens directly, with no position or permission check. Each tap
     * pushes a new instance onto the task.
     */
    private void setupMenus() {
        menuLeave.setOnClickListener(view ->
                startActivity(
                        new Intent(this, LeaveActivity.class)
                )
        );

        menuOvertime.setOnClickListener(view ->
                startActivity(
                        new Intent(this, OvertimeActivity.class)
                )
        );

        menuLoan.setOnClickListener(view ->
                startActivity(
                        new Intent(this, LoanActivity.class)
                )
        );

        menuDtr.setOnClickListener(view ->
                startActivity(
                        new Intent(this, DtrActivity.class)
                )
        );

        menuProfile.setOnClickListener(view ->
                startActivity(
                        new Intent(this, ProfileActivity.class)
                )
        );

        menuCashAdvance.setOnClickListener(view ->
                startActivity(
                        new Intent(this, CashAdvanceActivity.class)
                )
        );

        menuMore.setOnClickListener(view ->
                startActivity(
                        new Intent(this, MoreActivity.class)
                )
        );

        menuPayslip.setOnClickListener(view ->
                startActivity(
                        new Intent(this, PayslipActivity.class)
                )
        );
    }

    /**
     * Trims and upper-cases before matching, so " manager " becomes "MANAGER" and passes;
     * Locale.US keeps the upper-casing independent of the device language. The titles match
     * isOfficeBased exactly, so for any position, including null, exactly one of the Tech and CRM
     * entries opens.
     */
    private boolean canAccessCrmDialer(String position) {
        if (position == null) {
            return false;
        }

        String value = position.trim().toUpperCase(Locale.US);

        switch (value) {
            case "OFFICE STAFF":
            case "SECRETARY":
            case "ACCOUNTING":
            case "MANAGER":
            case "HUMAN RESOURCE":
                return true;

            default:
                return false;
        }
    }

    /**
     * Both buttons go through location and face verification. Only the action string differs,
     * "time-in" or "time-out", and it travels to FaceVerifyActivity as the attendance_action
     * extra.
     */
    private void setupAttendanceButtons() {
        btnTimeIn.setOnClickListener(view ->
                openFaceVerifyWithLocation("time-in")
        );

        btnTimeOut.setOnClickListener(view ->
                openFaceVerifyWithLocation("time-out")
        );
    }

    private void loadDashboard() {
        // Cancelling first means the latest refresh wins. The superseded call's callback sees
        // isCanceled and returns without touching the views.
        cancelCall(dashboardCall);

        dashboardCall = mobileApi.getEmployeeDashboard(
                bearerToken()
        );

        dashboardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (!canHandle(call)) {
                    return;
                }

                try {
                    // getResponseText also returns error bodies, so on a failed status the
                    // server's own message can still reach the toast below.
                    String body = getResponseText(response);
                    JSONObject json = new JSONObject(body);

                    // An unauthorized response ends the session locally: the stored preferences
                    // are wiped and the task restarts at LoginActivity.
                    if (response.code() == 401) {
                        logoutLocal();
                        return;
                    }

                    // A missing success key counts as failure. The server's message, or "Dashboard
                    // failed.", is toasted, and the placeholder texts set in onCreate stay.
                    if (!json.optBoolean("success", false)) {
                        Toast.makeText(
                                DashboardActivity.this,
                                json.optString(
                                        "message",
                                        "Dashboard failed."
                                ),
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    bindDashboard(json);
                    // The device token is sent only after a successful load, so every successful
                    // refresh, including the one after attendance, sends it again.
                    sendFirebaseToken();
                } catch (Exception e) {
                    // Any parse or read failure, such as a non-JSON body, is reported on the net
                    // pay line in red.
                    txtNetPay.setText(
                            "Invalid dashboard response."
                    );
                    txtNetPay.setTextColor(Color.RED);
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

                txtNetPay.setText(
                        "Dashboard Error: " +
                                safeMessage(t)
                );

                txtNetPay.setTextColor(Color.RED);
            }
        });
    }

    /**
     * Sends the device's current messaging token for this employee, so the server can address job
     * alerts to it, and clears the pending flag that OctaFirebaseMessagingService sets.
     */
    private void sendFirebaseToken() {
        // Only a success listener is attached, so if the messaging token cannot be obtained
        // nothing is sent and the pending flag keeps its value.
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(fcmToken -> {
                    // The body carries a single field, fcm_token, alongside the same bearer header
                    // used by the other calls.
                    Map<String, Object> body = new HashMap<>();
                    body.put("fcm_token", fcmToken);

                    mobileApi.saveEmployeeFirebaseToken(
                            bearerToken(),
                            body
                    ).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(
                                Call<ResponseBody> call,
                                Response<ResponseBody> response
                        ) {
                            // On a refusal the flag stays set, and the next load sends again.
                            if (response.isSuccessful()) {
                                getSharedPreferences(
                                        "employee_app",
                                        MODE_PRIVATE
                                ).edit().putBoolean(
                                        "fcm_token_pending_sync",
                                        false
                                ).apply();
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<ResponseBody> call,
                                Throwable t
                        ) {
                            // The flag stays set here too.
                        }
                    });
                });
    }

    /**
     * Each section is optional. A missing employee block leaves the name, number and position as
     * they were; a missing attendance or payslip block shows fixed "not yet" texts instead.
     */
    private void bindDashboard(JSONObject json) {
        JSONObject employee =
                json.optJSONObject("employee");

        JSONObject attendance =
                json.optJSONObject("attendance_today");

        JSONObject payslip =
                json.optJSONObject("latest_payslip");

        if (employee != null) {
            // "Employee" stands in when the key is absent or null. A blank name falls back in
            // getFirstName.
            String fullName =
                    employee.isNull("full_name")
                            ? "Employee"
                            : employee.optString(
                                    "full_name",
                                    "Employee"
                            );

            // Example: a full_name of "Mary Ann Lee" gives "Hi, Mary 👋", because getFirstName
            // keeps only the first whitespace-separated word.
            txtStaffName.setText(
                    "Hi, " +
                            getFirstName(fullName) +
                            " 👋"
            );

            txtStaffUsername.setText(
                    employee.optString(
                            "employee_no",
                            ""
                    )
            );

            // Falls back to the current value when the key is absent, so an existing position is
            // not wiped. The result is saved so the gates behave the same on the next launch,
            // before any dashboard response arrives.
            employeePosition = employee.optString(
                    "position_name",
                    employeePosition
            );

            SharedPreferences prefs =
                    getSharedPreferences(
                            "employee_app",
                            MODE_PRIVATE
                    );

            prefs.edit()
                    .putString(
                            "position_name",
                            employeePosition
                    )
                    .apply();
        }

        // face_image_path is read from the top level of the response, not from the employee block.
        // A blank value leaves whatever imgProfile already shows.
        String image =
                json.optString(
                        "face_image_path",
                        ""
                );

        if (!image.trim().isEmpty()) {
            // Glide ties the load to this activity's lifecycle. The gallery icon shows while the
            // image loads, and the alert icon shows if the URL from buildStorageUrl fails.
            Glide.with(this)
                    .load(buildStorageUrl(image))
                    .circleCrop()
                    .placeholder(
                            android.R.drawable.ic_menu_gallery
                    )
                    .error(
                            android.R.drawable.ic_dialog_alert
                    )
                    .into(imgProfile);
        }

        if (attendance != null) {
            txtAttendanceStatus.setText(
                    attendance.optString(
                            "status",
                            "Logged"
                    )
            );

            // time_out can be an explicit JSON null before the employee clocks out, and isNull
            // maps that to "-". Example: time_in "08:01" with time_out null gives "Time In: 08:01
            // | Time Out: -".
            txtAttendanceTimes.setText(
                    "Time In: " +
                            attendance.optString(
                                    "time_in",
                                    "-"
                            ) +
                            " | Time Out: " +
                            (attendance.isNull("time_out")
                                    ? "-"
                                    : attendance.optString(
                                            "time_out",
                                            "-"
                                    ))
            );
        } else {
            txtAttendanceStatus.setText(
                    "No time-in yet"
            );

            txtAttendanceTimes.setText(
                    "Attendance not recorded today"
            );
        }

        // Formatted with grouping and two decimals under Locale.US, so 12345.5 shows as "Net Pay:
        // ₱ 12,345.50". A missing or non-numeric net_pay becomes 0 and shows 0.00.
        if (payslip != null) {
            txtNetPay.setText(
                    "Net Pay: ₱ " +
                            String.format(
                                    Locale.US,
                                    "%,.2f",
                                    payslip.optDouble(
                                            "net_pay",
                                            0
                                    )
                            )
            );
        } else {
            txtNetPay.setText(
                    "No payslip yet"
            );
        }
    }

    /**
     * Refresh reruns loadDashboard, Logout goes through the server logout first, and Cancel only
     * dismisses the dialog.
     */
    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Employee App")
                .setMessage("Choose action")
                .setPositiveButton(
                        "Refresh",
                        (dialog, which) -> loadDashboard()
                )
                .setNegativeButton(
                        "Logout",
                        (dialog, which) -> logoutApi()
                )
                .setNeutralButton(
                        "Cancel",
                        null
                )
                .show();
    }

    /**
     * The session is cleared locally whether the server answers or the request fails, so the user
     * is logged out even when offline.
     */
    private void logoutApi() {
        cancelCall(logoutCall);

        logoutCall = mobileApi.logoutEmployee(
                bearerToken()
        );

        logoutCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (!canHandle(call)) {
                    return;
                }

                logoutLocal();
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {
                // Unlike the other handlers this does not check isCanceled. A logout call
                // cancelled by a repeated logout still clears the session, and the newer call's
                // response is then dropped because the activity is finishing.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                logoutLocal();
            }
        });
    }

    /**
     * Clears every key in employee_app, not just the token, so the cached name, position and
     * pending messaging-token flag are removed too.
     */
    private void logoutLocal() {
        getSharedPreferences(
                "employee_app",
                MODE_PRIVATE
        ).edit().clear().apply();

        goLogin();
    }

    private void goLogin() {
        Intent intent =
                new Intent(
                        this,
                        LoginActivity.class
                );

        // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so pressing back
        // from login cannot return to this dashboard. finish also ends this instance.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so leaving with back
        // keeps the dashboard alive.
        moveTaskToBack(true);
    }

    /**
     * Without fine location permission the tap only asks for it and returns. The user has to tap
     * Time In or Time Out again after granting.
     */
    private void openFaceVerifyWithLocation(String action) {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    LOCATION_PERMISSION_CODE
            );

            return;
        }

        LocationManager lm =
                (LocationManager)
                        getSystemService(
                                Context.LOCATION_SERVICE
                        );

        Location location = null;

        // Prefer GPS, fall back to the network provider.
        if (lm != null) {
            // getLastKnownLocation returns a cached fix without waiting for a new one, and it can
            // be null when that provider has none.
            location = lm.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER
            );

            if (location == null) {
                location = lm.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER
                );
            }
        }

        // With no cached fix from either provider, the user is asked to retry and
        // FaceVerifyActivity is not opened without coordinates.
        if (location == null) {
            Toast.makeText(
                    this,
                    "Getting location. Please try again in a few seconds.",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        Intent intent =
                new Intent(
                        this,
                        FaceVerifyActivity.class
                );

        intent.putExtra(
                "attendance_action",
                action
        );

        intent.putExtra(
                "latitude",
                location.getLatitude()
        );

        intent.putExtra(
                "longitude",
                location.getLongitude()
        );

        // Set before startActivity so the reload happens when the user comes back from
        // verification, whatever its outcome.
        refreshDashboardOnResume = true;

        startActivity(intent);
    }

    /**
     * Sends the action to submitEmployeeAttendance with a body holding latitude and longitude,
     * then handles the reply on its own cancellable call.
     */
    private void submitAttendance(
            String action,
            double latitude,
            double longitude
    ) {
        Map<String, Object> body =
                new HashMap<>();

        body.put(
                "latitude",
                latitude
        );

        body.put(
                "longitude",
                longitude
        );

        cancelCall(attendanceCall);

        attendanceCall =
                mobileApi.submitEmployeeAttendance(
                        bearerToken(),
                        action,
                        body
                );

        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (!canHandle(call)) {
                    return;
                }

                try {
                    String raw =
                            getResponseText(response);

                    JSONObject json =
                            new JSONObject(raw);

                    // The message is shown whether or not success is true; without a message key
                    // the text reads, for example, "time-in completed.". A reload follows in both
                    // cases.
                    Toast.makeText(
                            DashboardActivity.this,
                            json.optString(
                                    "message",
                                    action + " completed."
                            ),
                            Toast.LENGTH_LONG
                    ).show();

                    loadDashboard();
                } catch (Exception e) {
                    Toast.makeText(
                            DashboardActivity.this,
                            "Invalid attendance response.",
                            Toast.LENGTH_LONG
                    ).show();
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

                Toast.makeText(
                        DashboardActivity.this,
                        "Attendance Error: " +
                                safeMessage(t),
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Reacts only to a capture tagged CAMERA_REQUEST_CODE that returned RESULT_OK with data. The
     * Bitmap is read from the "data" extra, where a camera capture with no output file places its
     * thumbnail.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data
        );

        if (requestCode == CAMERA_REQUEST_CODE &&
                resultCode == RESULT_OK &&
                data != null) {

            Bitmap bitmap =
                    (Bitmap)
                            data.getExtras()
                                    .get("data");

            if (bitmap == null) {
                Toast.makeText(
                        this,
                        "No image captured.",
                        Toast.LENGTH_LONG
                ).show();

                return;
            }

            File imageFile =
                    bitmapToFile(bitmap);

            // A null file means bitmapToFile has already shown the error, so no upload is
            // attempted.
            if (imageFile != null) {
                uploadFaceImage(imageFile);
            }
        }
    }

    /**
     * Writes to a fixed name in the cache directory, so each capture overwrites the previous file.
     * The bitmap is stored as JPEG at quality 90; any exception is toasted and gives null.
     */
    private File bitmapToFile(Bitmap bitmap) {
        try {
            File file =
                    new File(
                            getCacheDir(),
                            "face_enroll.jpg"
                    );

            FileOutputStream fos =
                    new FileOutputStream(file);

            bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    90,
                    fos
            );

            fos.flush();
            fos.close();

            return file;
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Image Error: " +
                            safeMessage(e),
                    Toast.LENGTH_LONG
            ).show();

            return null;
        }
    }

    private void uploadFaceImage(File imageFile) {
        // The file is sent as a multipart field named "image", with filename face_enroll.jpg and
        // content type image/jpeg.
        RequestBody reqFile =
                RequestBody.create(
                        MediaType.parse(
                                "image/jpeg"
                        ),
                        imageFile
                );

        MultipartBody.Part imagePart =
                MultipartBody.Part.createFormData(
                        "image",
                        "face_enroll.jpg",
                        reqFile
                );

        // As with the other calls, a new enrollment cancels a pending one, and the older callback
        // is then ignored by canHandle.
        cancelCall(faceEnrollCall);

        faceEnrollCall =
                mobileApi.enrollEmployeeFace(
                        bearerToken(),
                        imagePart
                );

        faceEnrollCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (!canHandle(call)) {
                    return;
                }

                try {
                    String raw =
                            getResponseText(response);

                    JSONObject json =
                            new JSONObject(raw);

                    if (json.optBoolean(
                            "success",
                            false
                    )) {
                        // The success dialog cannot be dismissed by back or outside taps. CONTINUE
                        // reloads the dashboard so the newly enrolled face image can appear.
                        new AlertDialog.Builder(
                                DashboardActivity.this
                        )
                                .setTitle(
                                        "✓ Registration Successful"
                                )
                                .setMessage(
                                        "Face profile successfully enrolled.\n\n" +
                                                "You may now use Face Recognition for attendance verification."
                                )
                                .setCancelable(false)
                                .setPositiveButton(
                                        "CONTINUE",
                                        (dialog, which) ->
                                                loadDashboard()
                                )
                                .show();
                    } else {
                        new AlertDialog.Builder(
                                DashboardActivity.this
                        )
                                .setTitle(
                                        "Registration Failed"
                                )
                                .setMessage(
                                        json.optString(
                                                "message",
                                                "Face enrollment failed."
                                        )
                                )
                                .setPositiveButton(
                                        "OK",
                                        null
                                )
                                .show();
                    }
                } catch (Exception e) {
                    // Reached when the body cannot be read or is not JSON, including an error page
                    // returned by the server.
                    new AlertDialog.Builder(
                            DashboardActivity.this
                    )
                            .setTitle(
                                    "Upload Error"
                            )
                            .setMessage(
                                    "Invalid server response."
                            )
                            .setPositiveButton(
                                    "OK",
                                    null
                            )
                            .show();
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

                new AlertDialog.Builder(
                        DashboardActivity.this
                )
                        .setTitle(
                                "Upload Error"
                        )
                        .setMessage(
                                safeMessage(t)
                        )
                        .setPositiveButton(
                                "OK",
                                null
                        )
                        .show();
            }
        });
    }

    /**
     * Builds the Authorization header value shared by every call in this screen.
     */
    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * Example: "/faces/a.jpg" becomes the base URL plus "storage/faces/a.jpg". A path starting
     * with "http", which also covers "https", is used unchanged. The base URL has to end with "/"
     * for this join to form a valid address.
     */
    private String buildStorageUrl(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "";
        }

        if (path.startsWith("http")) {
            return path;
        }

        String clean =
                path.startsWith("/")
                        ? path.substring(1)
                        : path;

        return ApiClient.getBaseUrl() +
                "storage/" +
                clean;
    }

    /**
     * Prefers the success body, then the error body, then a minimal failure JSON, so callers can
     * always attempt a parse. string() consumes a ResponseBody, so the body can be read only once
     * and only here.
     */
    private String getResponseText(
            Response<ResponseBody> response
    ) throws IOException {
        if (response.isSuccessful() &&
                response.body() != null) {

            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false}";
    }

    private boolean canHandle(
            Call<ResponseBody> call
    ) {
        // Drops callbacks for a cancelled call or for a finishing or destroyed activity, so no
        // view, toast or dialog is touched after the screen is gone.
        return call != null &&
                !call.isCanceled() &&
                !isFinishing() &&
                !isDestroyed();
    }

    private void cancelCall(
            Call<ResponseBody> call
    ) {
        // Cancelling an enqueued Retrofit call makes its callback run onFailure, where canHandle
        // sees isCanceled and returns.
        if (call != null &&
                !call.isCanceled()) {
            call.cancel();
        }
    }

    private String safeMessage(
            Throwable t
    ) {
        // Network errors can carry a null message. This keeps toasts and dialogs from showing the
        // text "null", which plain string concatenation would produce.
        return t != null &&
                t.getMessage() != null
                ? t.getMessage()
                : "Unknown error";
    }

    /**
     * Splits on runs of whitespace after trimming, so "  Mary Ann Lee " gives "Mary". A trimmed
     * non-empty string yields at least one non-empty part, and null or blank input gives
     * "Employee".
     */
    private String getFirstName(
            String fullName
    ) {
        if (fullName == null) {
            return "Employee";
        }

        String clean =
                fullName.trim();

        if (clean.isEmpty()) {
            return "Employee";
        }

        String[] parts =
                clean.split("\\s+");

        return parts.length > 0
                ? parts[0]
                : "Employee";
    }

    /**
     * Uses the same five titles and the same normalisation as canAccessCrmDialer. Both lists must
     * change together to keep the Tech and CRM gates complementary.
     */
    private boolean isOfficeBased(
            String position
    ) {
        if (position == null) {
            return false;
        }

        String value =
                position.trim()
                        .toUpperCase(Locale.US);

        return value.equals(
                "OFFICE STAFF"
        )
                || value.equals(
                "SECRETARY"
        )
                || value.equals(
                "ACCOUNTING"
        )
                || value.equals(
                "MANAGER"
        )
                || value.equals(
                "HUMAN RESOURCE"
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The token check stops an instance without a session from calling the API. The flag is
        // cleared before loading, so one return from verification gives exactly one reload.
        if (refreshDashboardOnResume &&
                !token.trim().isEmpty()) {

            refreshDashboardOnResume = false;
            loadDashboard();
        }
    }

    @Override
    protected void onDestroy() {
        // All four pending calls are cancelled before the activity goes away, so any callbacks
        // that arrive later are dropped instead of touching a destroyed screen.
        cancelCall(dashboardCall);
        cancelCall(logoutCall);
        cancelCall(attendanceCall);
        cancelCall(faceEnrollCall);

        super.onDestroy();
    }
}
