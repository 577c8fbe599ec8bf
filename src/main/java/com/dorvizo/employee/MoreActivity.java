/*
 * Shows a menu of cards. Each card opens another screen, except one that shows a placeholder toast
 * and one that signs the user out. onCreate inflates the layout, looks up every card, then
 * attaches listeners; this order matters because the listeners use the fields the lookup fills.
 * Logout wipes the local preference file and restarts at the login screen in a new task.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MoreActivity extends AppCompatActivity {

    /**
     * Card views are bound in initializeViews and stay null until then.
     */
    private View cardDigitalId;
    private View cardAnnouncements;
    private View cardHoliday;
    private View cardLeaveBalance;
    private View cardRequestMonitoring;
    private View cardEmploymentInfo;
    private View cardPayrollInfo;
    private View cardHrContact;
    private View cardSettings;
    private View cardAbout;
    private View cardLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        // initializeViews must run first. initializeActions dereferences each field, so a card id
        // missing from activity_more would leave a null field and throw NullPointerException
        // there.
        initializeViews();
        initializeActions();
    }

    private void initializeViews() {
        cardDigitalId = findViewById(R.id.cardDigitalId);
        cardAnnouncements = findViewById(R.id.cardAnnouncements);
        cardHoliday = findViewById(R.id.cardHoliday);
        cardLeaveBalance = findViewById(R.id.cardLeaveBalance);
        cardRequestMonitoring = findViewById(R.id.cardRequestMonitoring);
        cardEmploymentInfo = findViewById(R.id.cardEmploymentInfo);
        cardPayrollInfo = findViewById(R.id.cardPayrollInfo);
        cardHrContact = findViewById(R.id.cardHrContact);
        cardSettings = findViewById(R.id.cardSettings);
        cardAbout = findViewById(R.id.cardAbout);
        cardLogout = findViewById(R.id.cardLogout);
    }

    private void initializeActions() {
        cardDigitalId.setOnClickListener(v -> startActivity(
                new Intent(this, DigitalIdActivity.class)
        ));

        cardAnnouncements.setOnClickListener(v -> startActivity(
                new Intent(this, AnnouncementActivity.class)
        ));

        // The holiday card opens the payroll calendar screen, and the leave-balance card below
        // opens the leave monitoring screen.
        cardHoliday.setOnClickListener(v -> startActivity(
                new Intent(this, PayrollCalendarActivity.class)
        ));

        cardLeaveBalance.setOnClickListener(v -> startActivity(
                new Intent(this, LeaveMonitoringActivity.class)
        ));

        cardRequestMonitoring.setOnClickListener(v -> startActivity(
                new Intent(this, RequestMonitoringActivity.class)
        ));

        cardEmploymentInfo.setOnClickListener(v -> startActivity(
                new Intent(this, EmploymentInformationActivity.class)
        ));

        cardPayrollInfo.setOnClickListener(v -> startActivity(
                new Intent(this, PayrollInformationActivity.class)
        ));

        cardHrContact.setOnClickListener(v -> startActivity(
                new Intent(this, HrContactActivity.class)
        ));

        // Settings has no screen of its own; comingSoon shows a short toast reading "Settings
        // coming soon".
        cardSettings.setOnClickListener(v -> comingSoon("Settings"));

        cardAbout.setOnClickListener(v -> startActivity(
                new Intent(this, AboutActivity.class)
        ));

        cardLogout.setOnClickListener(v -> logout());
    }

    private void comingSoon(String title) {
        Toast.makeText(this, title + " coming soon", Toast.LENGTH_SHORT).show();
    }

    private void logout() {
        // Clears every key in the employee_app preferences. apply() updates the in-memory copy at
        // once and writes to disk in the background.
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        prefs.edit().clear().apply();

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing task's activities and starts LoginActivity
        // as the root of a new task, so Back cannot reach screens from the old session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
