/*
 * Tests the CRM dialer screen for office staff: loading the next queued lead, moving on when a
 * call ends, searching and picking a lead, the settings dialog, and pairing with the desktop so
 * that call commands posted to the stub server are dialled on the phone. The static helpers set up
 * a phone with SIMs and call accounts and are shared with CallingActivityTest. Phone-state changes
 * go through Robolectric shadows. Desktop actions are plain HTTP posts to the server's public stub
 * paths, made on the test thread.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CrmDialerActivityTest extends AppTest {

    /**
     * Written as the device's ANDROID_ID, so after pairing the server's crm_devices row can be
     * found by this value.
     */
    static final String DEVICE = "crm-test-device";

    /** Office staff signed in on a phone with two SIMs (subscriptions 1 and 2, each with its call account). */
    static void officeStaffPhone() {
        // Granted up front so the screen starts no permission request that would come before the
        // activity the tests wait for.
        shadowOf((Application) context()).grantPermissions(
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        // Subscription 1 is in slot 0 with carrier "Smart" and subscription 2 in slot 1 with
        // "Globe". These carrier names appear in labels such as "SIM 1 • Smart".
        shadowOf(context().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Smart").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Globe").buildSubscriptionInfo());
        // Account ids are the subscription ids as strings. The tests check that the account used
        // for a call has exactly the chosen subscription's id.
        callAccount("1");
        callAccount("2");
        // Fixes the device id the screen reports to the server when pairing.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // EMP-0002 is also the employee the desktop asks a pairing code for.
        loginEmployee("EMP-0002");
    }

    /** Registers an enabled call-capable phone account with that id. */
    static void callAccount(String id) {
        TelecomManager telecom = context().getSystemService(TelecomManager.class);
        // All accounts share one component; only the id tells them apart.
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "TelephonyConnectionService"), id);
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + id).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        // Registering alone is not relied on: the shadow is also told to mark the account enabled.
        shadowOf(telecom).enablePhoneAccount(handle, true);
    }

    static CrmDialerActivity openDialer() {
        CrmDialerActivity dialer = Robolectric.buildActivity(CrmDialerActivity.class).setup().get();
        // "Getting next customer..." shows until the first reply arrives. Any other text means the
        // reply was handled, including the empty-queue text.
        waitUntil("the lead", () -> !text(dialer, R.id.txtLeadName).equals("Getting next customer..."));
        return dialer;
    }

    /** Opens the settings dialog (its buttons get their listeners once it has shown). */
    private static AlertDialog openSettings(CrmDialerActivity dialer) {
        dialer.findViewById(R.id.btnSettings).performClick();
        // Idling lets the dialog show, which is when its buttons get their listeners, before the
        // tests click them.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the desktop does: a public path of the stand-in server. */
    static JsonObject desktop(String path, String json) throws Exception {
        // A synchronous OkHttp post from outside the app. The body is read and parsed as a JSON
        // object, and try-with-resources closes the response.
        Request request = new Request.Builder().url(server.baseUrl() + path)
                .post(RequestBody.create(json, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private static void markAllLeads(String status) {
        // Changes the server's stored lead objects in place, so the next fetch returns the new
        // status.
        for (JsonElement lead : server.list("crm_leads")) {
            lead.getAsJsonObject().addProperty("status", status);
        }
    }

    @Test
    public void nextLeadFollowsTheQueueAfterACallAndAnEmptyQueueShowsNoPendingCustomer() {
        officeStaffPhone();
        CrmDialerActivity dialer = openDialer();
        assertEquals("Carlos Mendoza", text(dialer, R.id.txtLeadName));
        assertEquals("09171230101", text(dialer, R.id.txtLeadPhone));
        assertEquals("Pending", text(dialer, R.id.txtLeadStatus));

        ShadowTelephonyManager phone = shadowOf(dialer.getSystemService(TelephonyManager.class));
        // OFFHOOK followed by IDLE counts as a finished call. The screen then loads the next lead
        // by itself, with no refresh click.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitUntil("the customer after the current one", () -> text(dialer, R.id.txtLeadName).equals("Liza Bautista"));

        // With every lead marked ANSWERED the queue is empty. The refresh shows the empty state
        // and disables the start button.
        markAllLeads("ANSWERED");
        dialer.findViewById(R.id.btnRefreshLead).performClick();
        waitUntil("the empty queue", () -> text(dialer, R.id.txtLeadName).equals("No pending customer"));
        assertEquals("No pending customer in the queue.", text(dialer, R.id.txtLeadStatus));
        assertFalse(dialer.findViewById(R.id.btnStartDialer).isEnabled());
    }

    @Test
    public void searchListsMatchesAndPickingOneMakesItTheCustomerToCall() {
        officeStaffPhone();
        CrmDialerActivity dialer = openDialer();
        EditText search = dialer.findViewById(R.id.etSearchLead);
        ListView results = dialer.findViewById(R.id.listSearchResults);

        // The lower-case query matches "Teresa Aquino". Each result row shows the name, then on a
        // new line the phone and status separated by a bullet.
        search.setText("aquino");
        waitUntil("search results", () -> results.getVisibility() == View.VISIBLE);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Teresa Aquino\n09171230104 • Callback", results.getAdapter().getItem(0));
        // Picking a result asks for confirmation. Accepting starts the calling screen with that
        // lead's queue id 104 and phone number.
        results.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent call = waitForStarted(dialer);
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(104, call.getIntExtra("queue_id", 0));
        assertEquals("09171230104", call.getStringExtra("lead_phone"));

        // A one-letter query hides and clears the results. No toast appears at any point in this
        // test, so short queries give no error message.
        search.setText("a");
        waitUntil("the results to clear", () -> results.getVisibility() == View.GONE);
        assertNull(results.getAdapter());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheCallToASearchResultKeepsTheQueuedCustomer() {
        officeStaffPhone();
        CrmDialerActivity dialer = openDialer();
        ListView results = dialer.findViewById(R.id.listSearchResults);
        ((EditText) dialer.findViewById(R.id.etSearchLead)).setText("aquino");
        waitUntil("search results", () -> results.getVisibility() == View.VISIBLE);
        results.performItemClick(null, 0, 0);
        // Cancelling the confirmation leaves the queue head in place, so starting the dialer still
        // calls Carlos Mendoza's number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialer.findViewById(R.id.btnStartDialer).performClick();
        assertEquals("09171230101", waitForStarted(dialer).getStringExtra("lead_phone"));
    }

    @Test
    public void settingsStoreTheChosenSimAutoNextAndDelay() {
        officeStaffPhone();
        CrmDialerActivity dialer = openDialer();
        assertEquals("SIM 1 • Smart", text(dialer, R.id.txtSelectedSim));

        AlertDialog dialog = openSettings(dialer);
        // The dialog's form is a LinearLayout read by child index: 0 is the SIM spinner, 1 the
        // pairing code, 2 the auto-next checkbox, 3 the delay field. These tests depend on that
        // order.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        Spinner sims = (Spinner) form.getChildAt(0);
        assertEquals(2, sims.getCount());
        sims.setSelection(1);
        ((CheckBox) form.getChildAt(2)).setChecked(false);
        ((EditText) form.getChildAt(3)).setText("8");
        // The settings are stored even though the pairing code is empty. The empty code then gets
        // a field error, and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SharedPreferences settings = context().getSharedPreferences("dialer_settings", Context.MODE_PRIVATE);
        assertEquals(2, settings.getInt("selected_sim_id", -1));
        assertEquals("SIM 2 • Globe", settings.getString("selected_sim_label", ""));
        assertFalse(settings.getBoolean("auto_next", true));
        // The delay is stored as the typed string, not as a number.
        assertEquals("8", settings.getString("call_delay", ""));
        assertEquals("Enter pairing code.", String.valueOf(((EditText) form.getChildAt(1)).getError()));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pairedPhoneDialsEachDesktopCallCommandOnceUntilUnpaired() throws Exception {
        officeStaffPhone();
        // The desktop requests a pairing code for EMP-0002 before the dialer opens, and the phone
        // enters it in the settings dialog.
        String code = desktop("api/stub/crm/pairing-code", "{\"employee_no\":\"EMP-0002\"}").get("pairing_code").getAsString();
        CrmDialerActivity dialer = openDialer();
        AlertDialog dialog = openSettings(dialer);
        EditText codeField = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
        // The server refuses a wrong code, and the dialog stays open for another try.
        codeField.setText("WRONG1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the refusal", () -> "Invalid or expired pairing code.".equals(ShadowToast.getTextOfLatestToast()));
        codeField.setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid code links DEVICE to EMP-0002 on the server and closes the dialog.
        waitUntil("pairing", () -> text(dialer, R.id.txtConnectionStatus).equals("Desktop connected"));
        assertFalse(dialog.isShowing());
        assertEquals("EMP-0002", server.find("crm_devices", "device_id", DEVICE).get("employee_no").getAsString());

        ShadowTelecomManager telecom = shadowOf(dialer.getSystemService(TelecomManager.class));
        // The desktop queues a call command for this device. Its id is used to follow its status
        // on the server.
        int first = desktop("api/stub/crm/command", "{\"device_id\":\"" + DEVICE + "\",\"phone\":\"09175550001\"}")
                .get("command_id").getAsInt();
        // The paired phone picks up the command and dials it on account "1", the default SIM.
        waitUntil("the desktop's call", () -> telecom.getAllOutgoingCalls().size() == 1);
        assertEquals("tel:09175550001", telecom.getLastOutgoingCall().address.toString());
        assertEquals("1", telecom.getLastOutgoingCall().phoneAccount.getId());
        // The command is marked PICKED on the server. Two commands leading to exactly two calls
        // shows that each command is dialled once.
        waitUntil("the command to be picked", () -> server.find("crm_commands", "id", first).get("status").getAsString().equals("PICKED"));
        desktop("api/stub/crm/command", "{\"device_id\":\"" + DEVICE + "\",\"phone\":\"09175550002\"}");
        waitUntil("the second call", () -> telecom.getAllOutgoingCalls().size() == 2);
        assertEquals("tel:09175550002", telecom.getLastOutgoingCall().address.toString());

        // The neutral button unpairs, removing the device row on the server.
        openSettings(dialer).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil("unpairing", () -> text(dialer, R.id.txtConnectionStatus).equals("Desktop not paired"));
        assertNull(server.find("crm_devices", "device_id", DEVICE));
    }

    @Test
    public void desktopCallGoesOutOnTheChosenSimWhenAnotherAccountIdContainsItsDigits() throws Exception {
        // Account "21" is added before the two SIM accounts, which checks the desktop path with
        // the same id overlap CallingActivityTest uses.
        callAccount("21");
        officeStaffPhone();
        String code = desktop("api/stub/crm/pairing-code", "{\"employee_no\":\"EMP-0002\"}").get("pairing_code").getAsString();
        CrmDialerActivity dialer = openDialer();
        AlertDialog dialog = openSettings(dialer);
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("pairing", () -> text(dialer, R.id.txtConnectionStatus).equals("Desktop connected"));

        desktop("api/stub/crm/command", "{\"device_id\":\"" + DEVICE + "\",\"phone\":\"09175550001\"}");
        ShadowTelecomManager telecom = shadowOf(dialer.getSystemService(TelecomManager.class));
        waitUntil("the desktop's call", () -> telecom.getAllOutgoingCalls().size() == 1);
        assertEquals("1", telecom.getLastOutgoingCall().phoneAccount.getId());
    }

    @Test
    public void leadWithoutPhoneNumberCannotBeCalled() {
        officeStaffPhone();
        // Answering leads 101 and 102 makes Ramon Villanueva, who has no phone number in the
        // seeded data, the queue head.
        server.find("crm_leads", "customer_id", 101).addProperty("status", "ANSWERED");
        server.find("crm_leads", "customer_id", 102).addProperty("status", "ANSWERED");
        CrmDialerActivity dialer = openDialer();
        assertEquals("Ramon Villanueva", text(dialer, R.id.txtLeadName));
        assertFalse(dialer.findViewById(R.id.btnStartDialer).isEnabled());
        // performClick runs the listener even on a disabled view, so the screen's own "no
        // customer" check is tested as well.
        dialer.findViewById(R.id.btnStartDialer).performClick();
        assertEquals("No customer selected.", ShadowToast.getTextOfLatestToast());

        // The intent has no lead_phone, so the calling screen refuses with a toast and places no
        // call.
        Intent intent = new Intent(context(), CallingActivity.class)
                .putExtra("queue_id", 103).putExtra("lead_id", 103).putExtra("lead_name", "Ramon Villanueva");
        CallingActivity calling = Robolectric.buildActivity(CallingActivity.class, intent).setup().get();
        calling.findViewById(R.id.btnStartCall).performClick();
        assertEquals("Customer mobile number is missing.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(calling.getSystemService(TelecomManager.class)).getAllOutgoingCalls().isEmpty());
    }
}
