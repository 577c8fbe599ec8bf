/*
 * Drives the employee referral form from start to finish. An employee logs in and fills in the
 * plan, name, contact and address, and the submission is refused until both images are attached.
 * The test then checks the referral record saved on the server. It also opens the monitoring
 * screen to see the new referral listed as awaiting review.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CustomerAgentReferralActivityTest extends WalletScreenTest {

    @Test
    public void employeeReferralIsStoredAndMonitored() throws Exception {
        loginEmployee("EMP-0002");
        CustomerAgentReferralActivity form = Robolectric.buildActivity(CustomerAgentReferralActivity.class).setup().get();
        Spinner plans = form.findViewById(R.id.spPlan);
        // The plan spinner fills in later, so the test waits for all six entries before picking
        // index 1. The assertions below expect that entry's plan code to be saved with the
        // referral.
        waitUntil("the plans", () -> plans.getCount() == 6);
        plans.setSelection(1);
        type(form, R.id.etFullName, "Lito Lapid");
        type(form, R.id.etContactNo, "09181234567");
        type(form, R.id.etAddress, "12 Mabini St, Quezon City");

        form.findViewById(R.id.btnSubmitReferral).performClick();
        // Submitting with only the text fields filled must stop at the attachment check, and the
        // message goes to the status view.
        assertEquals("Please attach the government ID and the NBI clearance.", text(form, R.id.txtStatus));

        // One picture file serves both attachments. Its length is compared later with the byte
        // count saved for the government ID.
        File picture = qrPng("ID");
        form.findViewById(R.id.btnGovernmentId).performClick();
        pickImage(form, picture);
        form.findViewById(R.id.btnNbiClearance).performClick();
        pickImage(form, picture);
        form.findViewById(R.id.btnSubmitReferral).performClick();

        // The form finishing is taken as the signal that the submission went through.
        waitUntil("the submission", form::isFinishing);
        assertEquals("Referral submitted. We will review it shortly.", ShadowToast.getTextOfLatestToast());
        JsonObject referral = server.find("referrals", "full_name", "Lito Lapid");
        assertEquals("EMP-0002", referral.get("referrer_no").getAsString());
        assertEquals("FIBER-100", referral.get("plan_code").getAsString());
        assertEquals(picture.length(), referral.get("government_id_image_bytes").getAsLong());

        EmployeeAgentMonitoringActivity monitoring = Robolectric.buildActivity(EmployeeAgentMonitoringActivity.class).setup().get();
        LinearLayout recent = monitoring.findViewById(R.id.recentWrap);
        // One row is expected: the referral just submitted, shown with a pending-review status.
        waitUntil("the referral", () -> recent.getChildCount() == 1);
        assertEquals("Lito Lapid", ((TextView) recent.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals("PENDING REVIEW", ((TextView) recent.getChildAt(0).findViewById(R.id.txtStatus)).getText().toString());
    }
}
