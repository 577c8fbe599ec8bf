package com.dorvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;

/**
 * CRM dialer paths: the call queue (db "crm_leads", in queue order; status PENDING means still
 * queued), customer search, call results ("crm_call_logs"), desktop pairing ("crm_pairing_codes",
 * "crm_devices") and the desktop's commands to a paired phone ("crm_commands").
 * The desktop itself is not here: two public paths under api/stub/crm stand in for it, one issuing
 * a pairing code for an employee and one queueing a CALL command for a paired device.
 */
final class CrmRoutes {

    private static final List<String> CALL_STATUSES = List.of("ANSWERED", "NO_ANSWER", "BUSY", "CALLBACK");
    private static final Random RANDOM = new Random();

    private CrmRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "api/mobile/crm/next-lead", StubServer.EMPLOYEE, r -> {
            String after = r.param("after_customer_id");
            boolean passed = after == null || after.equals("0") || s.find("crm_leads", "customer_id", after) == null;
            for (JsonElement element : s.list("crm_leads")) {
                JsonObject lead = element.getAsJsonObject();
                if (passed && lead.get("status").getAsString().equals("PENDING")) {
                    return ok("Next customer.", "lead", lead(lead));
                }
                passed = passed || lead.get("customer_id").getAsString().equals(after);
            }
            return fail(404, "No pending customer in the queue.");
        });

        s.route("GET", "api/mobile/crm/search-customers", StubServer.EMPLOYEE, r -> {
            String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase(Locale.ROOT);
            if (q.length() < 2) {
                return fail(422, "Enter at least 2 characters.");
            }
            JsonArray leads = new JsonArray();
            for (JsonElement element : s.list("crm_leads")) {
                JsonObject lead = element.getAsJsonObject();
                String text = (lead.get("full_name").getAsString() + " " + lead.get("customer_no").getAsString() + " "
                        + (lead.has("contact_no") ? lead.get("contact_no").getAsString() : "")).toLowerCase(Locale.ROOT);
                if (text.contains(q) && leads.size() < 20) leads.add(lead(lead));
            }
            return ok(leads.size() + " customer(s) found.", "leads", leads);
        });

        s.route("POST", "api/mobile/crm/call-result", StubServer.EMPLOYEE, r -> {
            JsonObject lead = s.find("crm_leads", "customer_id", r.param("queue_id"));
            if (lead == null) {
                return fail(404, "Queue entry not found.");
            }
            if (!lead.get("customer_id").getAsString().equals(r.param("lead_id"))) {
                return fail(422, "The lead does not match the queue entry.");
            }
            String status = r.param("call_status") == null ? "" : r.param("call_status").toUpperCase(Locale.ROOT);
            if (!CALL_STATUSES.contains(status)) {
                return fail(422, "Invalid call status.");
            }
            int duration = r.param("duration_seconds") == null ? -1 : (int) Double.parseDouble(r.param("duration_seconds"));
            if (duration < 0) {
                return fail(422, "Invalid call duration.");
            }
            int id = s.nextId("crm_call_logs");
            s.list("crm_call_logs").add(obj("id", id,
                    "queue_id", lead.get("customer_id").getAsInt(),
                    "employee_no", r.account.get("employee_no").getAsString(),
                    "mobile_number", r.param("mobile_number"),
                    "call_status", status,
                    "duration_seconds", duration,
                    "device_name", r.param("device_name"),
                    "device_id", r.param("device_id"),
                    "notes", r.param("notes"),
                    "created_at", now()));
            lead.addProperty("status", status);
            return ok("Call result saved.", "call_log_id", id);
        });

        s.route("POST", "api/mobile/crm/pair/confirm", StubServer.EMPLOYEE, r -> {
            String employeeNo = r.account.get("employee_no").getAsString();
            JsonObject code = s.find("crm_pairing_codes", "pairing_code", r.param("pairing_code"));
            if (code == null || code.get("used").getAsBoolean() || !code.get("employee_no").getAsString().equals(employeeNo)) {
                return fail(422, "Invalid or expired pairing code.");
            }
            String deviceId = r.param("device_id");
            if (deviceId == null || deviceId.isBlank()) {
                return fail(422, "Device ID is required.");
            }
            code.addProperty("used", true);
            s.list("crm_devices").remove(s.find("crm_devices", "device_id", deviceId));
            s.list("crm_devices").add(obj("device_id", deviceId, "employee_no", employeeNo,
                    "device_name", r.param("device_name"), "sim_label", r.param("sim_label"), "paired_at", now()));
            return ok("Desktop paired.");
        });

        s.route("POST", "api/mobile/crm/pair/unpair", StubServer.EMPLOYEE, r -> {
            JsonObject device = pairedDevice(s, r, r.param("device_id"));
            if (device == null) {
                return fail(404, "This device is not paired.");
            }
            s.list("crm_devices").remove(device);
            return ok("Device unpaired.");
        });

        s.route("GET", "api/mobile/crm/next-command/{deviceId}", StubServer.EMPLOYEE, r -> {
            if (pairedDevice(s, r, r.param("deviceId")) == null) {
                return fail(404, "This device is not paired.");
            }
            for (JsonElement element : s.list("crm_commands")) {
                JsonObject command = element.getAsJsonObject();
                if (command.get("device_id").getAsString().equals(r.param("deviceId"))
                        && command.get("status").getAsString().equals("PENDING")) {
                    return ok("Command ready.", "command", obj("id", command.get("id").getAsInt(),
                            "command_type", command.get("command_type").getAsString(), "phone", command.get("phone").getAsString()));
                }
            }
            return ok("No command.");
        });

        s.route("POST", "api/mobile/crm/command/{id}/mark-picked", StubServer.EMPLOYEE, r -> {
            JsonObject command = s.find("crm_commands", "id", r.param("id"));
            if (command == null || pairedDevice(s, r, command.get("device_id").getAsString()) == null) {
                return fail(404, "Command not found.");
            }
            if (!command.get("status").getAsString().equals("PENDING")) {
                return fail(409, "Command already picked.");
            }
            command.addProperty("status", "PICKED");
            command.addProperty("picked_at", now());
            return ok("Command picked.");
        });

        // ---- the desktop's side, public on this stand-in only

        s.route("POST", "api/stub/crm/pairing-code", null, r -> {
            JsonObject employee = s.find(StubServer.EMPLOYEE, "employee_no", r.param("employee_no"));
            if (employee == null) {
                return fail(404, "Employee not found.");
            }
            String code;
            do {
                code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
            } while (s.find("crm_pairing_codes", "pairing_code", code) != null);
            s.list("crm_pairing_codes").add(obj("pairing_code", code,
                    "employee_no", employee.get("employee_no").getAsString(), "used", false, "created_at", now()));
            return ok("Pairing code issued.", "pairing_code", code);
        });

        s.route("POST", "api/stub/crm/command", null, r -> {
            if (s.find("crm_devices", "device_id", r.param("device_id")) == null) {
                return fail(404, "This device is not paired.");
            }
            String phone = r.param("phone");
            if (phone == null || phone.isBlank()) {
                return fail(422, "Phone is required.");
            }
            int id = s.nextId("crm_commands");
            s.list("crm_commands").add(obj("id", id, "device_id", r.param("device_id"),
                    "command_type", r.param("command_type") == null ? "CALL" : r.param("command_type"),
                    "phone", phone.trim(), "status", "PENDING", "created_at", now()));
            return ok("Command queued.", "command_id", id);
        });
    }

    /** The lead fields the dialer reads; absent values are left out. */
    private static JsonObject lead(JsonObject lead) {
        return obj("customer_id", lead.get("customer_id").getAsInt(),
                "customer_no", lead.get("customer_no").getAsString(),
                "full_name", lead.get("full_name").getAsString(),
                "contact_no", lead.has("contact_no") ? lead.get("contact_no").getAsString() : null,
                "status", lead.get("status").getAsString());
    }

    /** The device record if deviceId is paired to the caller, else null. */
    private static JsonObject pairedDevice(StubServer s, StubServer.Request r, String deviceId) {
        JsonObject device = deviceId == null ? null : s.find("crm_devices", "device_id", deviceId);
        return device != null && device.get("employee_no").getAsString().equals(r.account.get("employee_no").getAsString())
                ? device : null;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
