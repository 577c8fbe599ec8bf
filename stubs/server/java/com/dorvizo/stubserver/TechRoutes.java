/*
 * Registers technician routes on the StubServer: dashboard counts, lists of installations and
 * repair tickets, start and complete steps, and work histories. Each route reads and changes job
 * rows in the server's in-memory lists, keeping only rows whose employee_no matches the session's
 * employee_no, compared without case. status() turns a missing status into PENDING and underscores
 * into spaces, so a stored "ON_GOING" matches "ON GOING". To complete a job the request needs a
 * non-zero numeric GPS fix and non-empty photos; each photo is stored base64 in
 * "technician_photos", and the job keeps only its path. Dashboard counts take no session and look
 * up the employee by the employee_no parameter.
 */
package com.dorvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;

/**
 * Technician paths: job counts, installations (PENDING → ONGOING → COMPLETED, keyed by
 * customer_id) and repair tickets (PENDING → ON GOING → RESOLVED), each held by employee_no.
 * Uploaded photos are kept in db "technician_photos" under the path the job records.
 */
final class TechRoutes {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TechRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "api/technician/dashboard-counts", null, r -> {
            JsonObject employee = s.find(StubServer.EMPLOYEE, "employee_no", String.valueOf(r.param("employee_no")).trim());
            if (employee == null) return fail(404, "Employee not found.");
            String no = employee.get("employee_no").getAsString();
            int repair = 0, installation = 0, ongoing = 0, completed = 0;
            for (JsonObject job : jobs(s, "installations", no)) {
                String status = status(job, "installation_status");
                if (status.equals("PENDING")) installation++;
                else if (status.equals("ONGOING")) ongoing++;
                else if (status.equals("COMPLETED")) completed++;
            }
            for (JsonObject ticket : jobs(s, "repair_tickets", no)) {
                String status = status(ticket, "status");
                if (status.equals("PENDING")) repair++;
                else if (status.equals("ON GOING")) ongoing++;
                else if (status.equals("RESOLVED")) completed++;
            }
            return ok("Dashboard counts loaded.", "counts",
                    obj("repair", repair, "installation", installation, "ongoing", ongoing, "completed", completed));
        });

        s.route("GET", "api/technician/installations", StubServer.EMPLOYEE, r -> {
            if (!sameEmployee(r)) return fail(403, "Employee ID does not match this session.");
            return ok("Installations loaded.", "installations", array(jobs(s, "installations", employeeNo(r))));
        });

        s.route("POST", "api/technician/installations/{customer_id}/start", StubServer.EMPLOYEE, r -> {
            if (!sameEmployee(r)) return fail(403, "Employee ID does not match this session.");
            JsonObject job = job(s, "installations", "customer_id", r.param("customer_id"), employeeNo(r));
            if (job == null) return fail(404, "Installation not found.");
            if (!status(job, "installation_status").equals("PENDING")) return fail(422, "Only a pending installation can be started.");
            job.addProperty("installation_status", "ONGOING");
            job.addProperty("started_at", now());
            return ok("Installation started.");
        });

        s.route("POST", "api/technician/installations/{customer_id}/complete", StubServer.EMPLOYEE, r -> {
            if (!sameEmployee(r)) return fail(403, "Employee ID does not match this session.");
            String id = r.param("customer_id");
            JsonObject job = job(s, "installations", "customer_id", id, employeeNo(r));
            if (job == null) return fail(404, "Installation not found.");
            if (!status(job, "installation_status").equals("ONGOING")) return fail(422, "Only an ongoing installation can be completed.");
            if (!hasFix(r)) return fail(422, "A GPS location is required.");
            if (!hasFile(r, "router_status_photo")) return fail(422, "Router status photo is required.");
            if (!hasFile(r, "nap_box_photo")) return fail(422, "NAP box photo is required.");
            String folder = "technician/installations/" + id + "/";
            job.addProperty("router_status_photo", savePhoto(s, folder + "router.jpg", r.files.get("router_status_photo")));
            job.addProperty("nap_box_photo", savePhoto(s, folder + "nap_box.jpg", r.files.get("nap_box_photo")));
            for (String field : new String[]{"nap", "lcp", "port", "installed_with"}) {
                job.addProperty(field, String.valueOf(r.param(field) == null ? "" : r.param(field)).trim());
            }
            job.addProperty("completed_latitude", r.param("latitude").trim());
            job.addProperty("completed_longitude", r.param("longitude").trim());
            job.addProperty("installation_status", "COMPLETED");
            job.addProperty("installed_at", now());
            return ok("Installation completed.");
        });

        s.route("GET", "api/technician/work-history", StubServer.EMPLOYEE, r -> {
            if (!sameEmployee(r)) return fail(403, "Employee ID does not match this session.");
            JsonArray history = new JsonArray();
            for (JsonObject job : jobs(s, "installations", employeeNo(r))) {
                if (status(job, "installation_status").equals("COMPLETED")) history.add(job);
            }
            return ok("Work history loaded.", "history", history);
        });

        s.route("GET", "api/mobile/technician/tickets", StubServer.EMPLOYEE, r ->
                ok("Tickets loaded.", "tickets", array(jobs(s, "repair_tickets", employeeNo(r)))));

        s.route("GET", "api/mobile/technician/tickets/history", StubServer.EMPLOYEE, r -> {
            JsonArray history = new JsonArray();
            for (JsonObject ticket : jobs(s, "repair_tickets", employeeNo(r))) {
                if (status(ticket, "status").equals("RESOLVED")) history.add(ticket);
            }
            return ok("Repair history loaded.", "history", history);
        });

        s.route("POST", "api/mobile/technician/tickets/{ticket_id}/accept", StubServer.EMPLOYEE, r -> {
            JsonObject ticket = job(s, "repair_tickets", "ticket_id", r.param("ticket_id"), employeeNo(r));
            if (ticket == null) return fail(404, "Ticket not found.");
            if (!status(ticket, "status").equals("PENDING")) return fail(422, "Only a pending ticket can be started.");
            ticket.addProperty("status", "ON GOING");
            ticket.addProperty("started_at", now());
            return ok("Repair started.");
        });

        s.route("POST", "api/mobile/technician/tickets/{ticket_id}/complete", StubServer.EMPLOYEE, r -> {
            String id = r.param("ticket_id");
            JsonObject ticket = job(s, "repair_tickets", "ticket_id", id, employeeNo(r));
            if (ticket == null) return fail(404, "Ticket not found.");
            if (!status(ticket, "status").equals("ON GOING")) return fail(422, "Only an ongoing ticket can be completed.");
            String report = r.param("resolution_report");
            if (report == null || report.trim().isEmpty()) return fail(422, "Resolution report is required.");
            if (!hasFix(r)) return fail(422, "A GPS location is required.");
            if (!hasFile(r, "proof_photo")) return fail(422, "Proof photo is required.");
            ticket.addProperty("resolution_report", report.trim());
            ticket.addProperty("proof_photo", savePhoto(s, "technician/tickets/" + id + "/proof.jpg", r.files.get("proof_photo")));
            ticket.addProperty("completed_latitude", r.param("latitude").trim());
            ticket.addProperty("completed_longitude", r.param("longitude").trim());
            ticket.addProperty("status", "RESOLVED");
            ticket.addProperty("resolved_at", now());
            return ok("Repair completed. The ticket is resolved.");
        });
    }

    private static String employeeNo(StubServer.Request r) {
        return r.account.get("employee_no").getAsString();
    }

    /** The employee_id the app sends must be the session's own employee. */
    private static boolean sameEmployee(StubServer.Request r) {
        return r.account.get("id").getAsString().equals(String.valueOf(r.param("employee_id")).trim());
    }

    private static Iterable<JsonObject> jobs(StubServer s, String key, String employeeNo) {
        java.util.List<JsonObject> mine = new java.util.ArrayList<>();
        for (JsonElement element : s.list(key)) {
            JsonObject job = element.getAsJsonObject();
            if (job.get("employee_no").getAsString().equalsIgnoreCase(employeeNo)) mine.add(job);
        }
        return mine;
    }

    private static JsonObject job(StubServer s, String key, String idField, String id, String employeeNo) {
        for (JsonObject job : jobs(s, key, employeeNo)) {
            if (job.get(idField).getAsString().equals(String.valueOf(id).trim())) return job;
        }
        return null;
    }

    private static JsonArray array(Iterable<JsonObject> jobs) {
        JsonArray array = new JsonArray();
        for (JsonObject job : jobs) array.add(job);
        return array;
    }

    private static String status(JsonObject job, String field) {
        JsonElement value = job.get(field);
        return value == null ? "PENDING" : value.getAsString().trim().toUpperCase().replace("_", " ");
    }

    /** Both coordinates present, numeric and not zero. */
    private static boolean hasFix(StubServer.Request r) {
        try {
            return Double.parseDouble(r.param("latitude").trim()) != 0 && Double.parseDouble(r.param("longitude").trim()) != 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean hasFile(StubServer.Request r, String part) {
        byte[] data = r.files.get(part);
        return data != null && data.length > 0;
    }

    private static String savePhoto(StubServer s, String path, byte[] data) {
        s.list("technician_photos").add(obj("path", path, "size", data.length,
                "data", Base64.getEncoder().encodeToString(data)));
        return path;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
