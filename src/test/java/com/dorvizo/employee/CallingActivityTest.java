/*
 * Drives the calling screen the CRM dialer opens. A call must go to the lead's number through the
 * phone account whose id matches the chosen SIM, and phone-state changes must feed the call timer.
 * Saving an ANSWERED result must write a call log to the stub server and move the dialer's queue
 * to the next lead. The second test writes the SIM choice straight into dialer_settings and adds
 * an extra account "21" to check that the call still uses account "1". The phone setup comes from
 * CrmDialerActivityTest's helpers.
 */
package com.dorvizo.employee;

import static com.dorvizo.employee.CrmDialerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class CallingActivityTest extends AppTest {

    @Test
    public void startCallsTheLeadOnTheChosenSimAndSavesTheResultSoItLeavesTheQueue() {
        // Grants the call permissions, sets up two SIMs with matching accounts, and signs in
        // EMP-0002.
        CrmDialerActivityTest.officeStaffPhone();
        CrmDialerActivity dialer = CrmDialerActivityTest.openDialer();
        dialer.findViewById(R.id.btnStartDialer).performClick();
        // The intent the dialer actually started is reused, so the calling screen gets exactly the
        // extras the dialer sends for the queue head.
        Intent intent = waitForStarted(dialer);
        CallingActivity calling = Robolectric.buildActivity(CallingActivity.class, intent).setup().get();
        assertEquals("Carlos Mendoza", text(calling, R.id.txtCallingLeadName));
        // No SIM was chosen yet, so the label shows subscription 1 with its carrier name.
        assertEquals("SIM 1 • Smart", text(calling, R.id.txtSelectedSim));

        calling.findViewById(R.id.btnStartCall).performClick();
        OutgoingCallRecord call = shadowOf(calling.getSystemService(TelecomManager.class)).getLastOutgoingCall();
        // The call record shows both the dialled number and the account used; account "1" belongs
        // to subscription 1.
        assertEquals("tel:09171230101", call.address.toString());
        assertEquals("1", call.phoneAccount.getId());
        ShadowTelephonyManager phone = shadowOf(calling.getSystemService(TelephonyManager.class));
        // OFFHOOK, then three seconds on the looper clock, then IDLE makes a three-second call.
        // The timer shows 00:03, and the saved log below also holds 3 seconds.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("00:03", text(calling, R.id.txtCallTimer));

        ((EditText) calling.findViewById(R.id.etCallNotes)).setText("Wants a faster plan");
        calling.findViewById(R.id.btnAnswered).performClick();
        // The screen finishes only after the server has replied to the save.
        waitUntil("the result to be saved", calling::isFinishing);
        assertEquals("Call result saved.", ShadowToast.getTextOfLatestToast());
        // The log is keyed by the queue id the dialer passed, 101 for Carlos Mendoza.
        JsonObject log = server.find("crm_call_logs", "queue_id", 101);
        assertEquals("ANSWERED", log.get("call_status").getAsString());
        assertEquals(3, log.get("duration_seconds").getAsInt());
        assertEquals("Wants a faster plan", log.get("notes").getAsString());
        assertEquals("EMP-0002", log.get("employee_no").getAsString());

        // The dialer activity is still alive under the calling screen. Once the lead is saved as
        // answered, a refresh brings the next queued lead.
        dialer.findViewById(R.id.btnRefreshLead).performClick();
        waitUntil("the queue's new head", () -> text(dialer, R.id.txtLeadName).equals("Liza Bautista"));
    }

    @Test
    public void callGoesOutOnTheChosenSimWhenAnotherAccountIdContainsItsDigits() {
        // Registered before officeStaffPhone, so accounts "21", "1" and "2" all exist, and "21"
        // contains the digit 1.
        CrmDialerActivityTest.callAccount("21");
        CrmDialerActivityTest.officeStaffPhone();
        // Sets the SIM choice without opening the settings dialog.
        context().getSharedPreferences("dialer_settings", Context.MODE_PRIVATE).edit().putInt("selected_sim_id", 1).commit();
        // A hand-built intent with only the queue id and phone, enough for the screen to place a
        // call.
        Intent intent = new Intent(context(), CallingActivity.class).putExtra("queue_id", 101).putExtra("lead_phone", "09171230101");
        CallingActivity calling = Robolectric.buildActivity(CallingActivity.class, intent).setup().get();
        calling.findViewById(R.id.btnStartCall).performClick();
        assertEquals("1", shadowOf(calling.getSystemService(TelecomManager.class)).getLastOutgoingCall().phoneAccount.getId());
    }
}
