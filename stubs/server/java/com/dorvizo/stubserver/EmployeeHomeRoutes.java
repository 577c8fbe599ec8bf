package com.dorvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.dorvizo.stubserver.StubServer.EMPLOYEE;
import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;

/**
 * Employee home and HR paths: dashboard, profile, attendance list and calendar, DTR, and the leave,
 * overtime, loan and cash-advance requests (all kept in "hr_requests", one request_type each) with their
 * monitoring. Attendance records are read from "attendance" {employee_no, date, time_in, time_out,
 * status}, payslips from "payslips" (net pay as HrInfoRoutes totals it), enrolled faces from "face_profiles"
 * {employee_no, status}.
 */
final class EmployeeHomeRoutes {

    private static final LocalTime SHIFT_START = LocalTime.of(8, 0);
    private static final LocalTime SHIFT_END = LocalTime.of(17, 0);

    private EmployeeHomeRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "api/mobile/dashboard", EMPLOYEE, r -> {
            JsonObject today = null;
            for (JsonObject a : mine(s, r, "attendance")) {
                if (LocalDate.now().toString().equals(text(a, "date"))) today = a;
            }
            JsonObject payslip = null;
            for (JsonObject p : mine(s, r, "payslips")) {
                if (payslip == null || text(p, "period_end").compareTo(text(payslip, "period_end")) > 0) payslip = p;
            }
            JsonObject me = r.account;
            return ok("Dashboard loaded.",
                    "employee", obj("full_name", me.get("full_name"), "employee_no", me.get("employee_no"),
                            "position_name", me.get("position_name")),
                    "face_image_path", me.get("face_image_path"),
                    "attendance_today", today == null ? null : obj("status", today.get("status"),
                            "time_in", today.get("time_in"), "time_out", today.get("time_out")),
                    "latest_payslip", payslip == null ? null : obj("net_pay", HrInfoRoutes.totals(payslip).get("net_pay")));
        });

        s.route("GET", "api/mobile/profile", EMPLOYEE, r -> {
            JsonObject details = s.find("employee_profile_details", "employee_no", text(r.account, "employee_no"));
            JsonObject employee = details == null ? new JsonObject() : details.deepCopy();
            JsonElement branches = employee.remove("attendance_branches");
            for (String key : new String[]{"employee_no", "first_name", "middle_name", "last_name", "email", "last_login_at"}) {
                if (r.account.has(key)) employee.add(key, r.account.get(key));
            }
            employee.addProperty("face_registered", mine(s, r, "face_profiles").stream().anyMatch(f -> "APPROVED".equals(text(f, "status"))));
            return ok("Profile loaded.", "employee", employee, "attendance_branches", branches);
        });

        s.route("GET", "api/mobile/attendance-calendar", EMPLOYEE, r -> {
            int month = number(r.param("month")).intValue();
            int year = number(r.param("year")).intValue();
            if (month < 1 || month > 12 || year < 1) return fail(422, "Invalid month or year.");
            String prefix = String.format(Locale.US, "%04d-%02d-", year, month);
            JsonArray days = new JsonArray();
            for (JsonObject a : mine(s, r, "attendance")) {
                if (text(a, "date").startsWith(prefix)) days.add(obj("attendance_date", a.get("date"), "mark", a.get("status")));
            }
            for (JsonObject leave : requests(s, r, "LEAVE")) {
                if (!"APPROVED".equals(text(leave, "status"))) continue;
                for (LocalDate d = date(text(leave, "date_from")); !d.isAfter(date(text(leave, "date_to"))); d = d.plusDays(1)) {
                    if (d.toString().startsWith(prefix)) days.add(obj("attendance_date", d.toString(), "mark", "LEAVE"));
                }
            }
            // A past weekday with neither attendance nor approved leave is an absence.
            List<String> marked = new ArrayList<>();
            days.forEach(d -> marked.add(text(d.getAsJsonObject(), "attendance_date")));
            for (LocalDate d = LocalDate.of(year, month, 1); d.getMonthValue() == month && d.isBefore(LocalDate.now()); d = d.plusDays(1)) {
                if (d.getDayOfWeek().getValue() <= DayOfWeek.FRIDAY.getValue() && !marked.contains(d.toString())) {
                    days.add(obj("attendance_date", d.toString(), "mark", "ABSENT"));
                }
            }
            return ok("Attendance calendar loaded.", "days", days);
        });

        s.route("GET", "api/mobile/attendance", EMPLOYEE, r -> {
            List<JsonObject> list = mine(s, r, "attendance");
            list.sort(Comparator.comparing((JsonObject a) -> text(a, "date")).reversed());
            JsonArray records = new JsonArray();
            for (JsonObject a : list) {
                records.add(obj("attendance_date", a.get("date"), "status", a.get("status"), "time_in", a.get("time_in"),
                        "time_out", a.get("time_out")));
            }
            return ok("Attendance loaded.", "records", records);
        });

        s.route("GET", "api/mobile/dtr", EMPLOYEE, r -> {
            List<JsonObject> records = mine(s, r, "attendance");
            records.sort(Comparator.comparing((JsonObject a) -> text(a, "date")).reversed());
            JsonArray rows = new JsonArray();
            for (JsonObject a : records) {
                LocalTime in = time(text(a, "time_in"));
                LocalTime out = time(text(a, "time_out"));
                rows.add(obj("attendance_date", a.get("date"), "time_in", a.get("time_in"), "time_out", a.get("time_out"),
                        "status", a.get("status"),
                        "late_minutes", in == null ? 0 : Math.max(0, Duration.between(SHIFT_START, in).toMinutes()),
                        "overtime_minutes", out == null ? 0 : Math.max(0, Duration.between(SHIFT_END, out).toMinutes())));
            }
            return ok("DTR loaded.", "rows", rows);
        });

        // ---- leave

        s.route("GET", "api/mobile/leave/options", EMPLOYEE, r ->
                ok("Leave options loaded.", "leave_types", s.list("leave_types"), "leave_reasons", s.list("leave_reasons")));

        s.route("POST", "api/mobile/leave/request", EMPLOYEE, r -> {
            JsonObject type = s.find("leave_types", "leave_type_id", r.param("leave_type_id"));
            JsonObject reason = s.find("leave_reasons", "leave_reason_id", r.param("leave_reason_id"));
            LocalDate from = date(r.param("date_from"));
            LocalDate to = date(r.param("date_to"));
            if (type == null || reason == null) return fail(422, "Please select a valid leave type and reason.");
            if (from == null || to == null || to.isBefore(from)) return fail(422, "Invalid leave dates.");
            if (from.isBefore(LocalDate.now())) return fail(422, "Leave dates cannot be in the past.");
            int days = (int) ChronoUnit.DAYS.between(from, to) + 1;
            if (days > type.get("credits").getAsInt() - usedCredits(s, r, type, from.getYear())) {
                return fail(422, "Not enough " + text(type, "leave_name") + " credits.");
            }
            JsonObject leave = file(s, r, "LEAVE", "LV", obj("leave_type_id", type.get("leave_type_id"),
                    "leave_name", type.get("leave_name"), "leave_reason_id", reason.get("leave_reason_id"),
                    "reason", reason.get("reason_name"), "date_from", from.toString(), "date_to", to.toString(), "total_days", days));
            return ok("Leave request submitted.", "request", leave);
        });

        s.route("GET", "api/mobile/leave/balance", EMPLOYEE, r -> {
            int year = number(r.param("year")).intValue();
            JsonArray credits = new JsonArray();
            for (JsonElement element : s.list("leave_types")) {
                JsonObject type = element.getAsJsonObject();
                int total = type.get("credits").getAsInt();
                int used = usedCredits(s, r, type, year);
                credits.add(obj("leave_name", type.get("leave_name"), "total_credits", total, "used_credits", used,
                        "remaining_credits", total - used));
            }
            return ok("Leave balance loaded.", "credits", credits);
        });

        s.route("GET", "api/mobile/leave/monitoring", EMPLOYEE, r -> {
            String prefix = String.format(Locale.US, "%04d-%02d-", number(r.param("year")).intValue(), number(r.param("month")).intValue());
            String status = r.param("status") == null ? "ALL" : r.param("status");
            JsonArray rows = new JsonArray();
            for (JsonObject leave : requests(s, r, "LEAVE")) {
                if (text(leave, "date_from").startsWith(prefix)
                        && (status.equalsIgnoreCase("ALL") || status.equalsIgnoreCase(text(leave, "status")))) {
                    rows.add(leave);
                }
            }
            return ok("Leave applications loaded.", "requests", rows);
        });

        // ---- overtime

        s.route("GET", "api/mobile/overtime/form", EMPLOYEE, r ->
                ok("Overtime form loaded.", "reasons", s.list("overtime_reasons")));

        s.route("POST", "api/mobile/overtime/request", EMPLOYEE, r -> {
            LocalDate day = date(r.param("ot_date"));
            LocalTime start = time(r.param("time_start"));
            LocalTime end = time(r.param("time_end"));
            JsonObject reason = s.find("overtime_reasons", "overtime_reason_id", r.param("overtime_reason_id"));
            byte[] slip = r.files.get("image");
            if (day == null || start == null || end == null || start.equals(end)) return fail(422, "Invalid overtime date or time.");
            if (day.isBefore(LocalDate.now())) return fail(422, "Overtime date cannot be in the past.");
            if (reason == null) return fail(422, "Please select a valid overtime reason.");
            if (slip == null || slip.length == 0) return fail(422, "The signed OT slip photo is required.");
            // An end before the start runs past midnight.
            long minutes = Math.floorMod(Duration.between(start, end).toMinutes(), 1440);
            JsonObject overtime = file(s, r, "OVERTIME", "OT", obj("ot_date", day.toString(), "time_start", r.param("time_start"),
                    "time_end", r.param("time_end"), "total_hours", minutes / 60.0,
                    "overtime_reason_id", reason.get("overtime_reason_id"), "reason", reason.get("reason_name"),
                    "slip_image", Base64.getEncoder().encodeToString(slip)));
            return ok("Overtime request submitted.", "reference_no", overtime.get("reference_no"));
        });

        // ---- loans

        s.route("GET", "api/mobile/loans", EMPLOYEE, r -> {
            double balance = 0;
            JsonArray rows = new JsonArray();
            List<JsonObject> loans = requests(s, r, "LOAN");
            for (int i = loans.size() - 1; i >= 0; i--) {
                JsonObject loan = loans.get(i);
                if ("APPROVED".equals(text(loan, "status"))) balance += loan.get("balance").getAsDouble();
                rows.add(obj("loan_type", loan.get("loan_type"), "amount", money(loan.get("amount").getAsDouble()),
                        "terms_months", loan.get("terms_months"), "reason", loan.get("reason"), "status", loan.get("status")));
            }
            return ok("Loans loaded.", "loan_balance", balance, "loan_types", s.list("loan_types"),
                    "loan_amounts", s.list("loan_amounts"), "loan_terms", s.list("loan_terms"),
                    "loan_reasons", s.list("loan_reasons"), "requests", rows);
        });

        s.route("POST", "api/mobile/loans/request", EMPLOYEE, r -> {
            JsonObject type = s.find("loan_types", "loan_name", r.param("loan_type"));
            JsonObject terms = s.find("loan_terms", "terms_months", r.param("terms_months"));
            JsonObject reason = s.find("loan_reasons", "loan_reason_id", r.param("loan_reason_id"));
            Double amount = number(r.param("amount"));
            boolean offered = false;
            for (JsonElement element : s.list("loan_amounts")) {
                offered |= element.getAsJsonObject().get("amount").getAsDouble() == amount;
            }
            if (type == null || terms == null || reason == null || !offered) {
                return fail(422, "Please select a valid loan type, amount, terms and reason.");
            }
            int months = terms.get("terms_months").getAsInt();
            JsonObject loan = file(s, r, "LOAN", "LN", obj("loan_type", type.get("loan_name"), "amount", amount,
                    "terms_months", months, "monthly_deduction", Math.round(amount / months * 100) / 100.0,
                    "loan_reason_id", reason.get("loan_reason_id"), "reason", reason.get("reason_name"), "balance", amount));
            return ok("Loan request submitted.", "reference_no", loan.get("reference_no"));
        });

        // ---- cash advance

        s.route("GET", "api/mobile/cash-advance", EMPLOYEE, r ->
                ok("Cash advance options loaded.", "reasons", s.list("cash_advance_reasons")));

        s.route("POST", "api/mobile/cash-advance/request", EMPLOYEE, r -> {
            LocalDate day = date(r.param("request_date"));
            double amount = number(r.param("amount"));
            JsonObject reason = s.find("cash_advance_reasons", "cash_advance_reason_id", r.param("cash_advance_reason_id"));
            if (day == null || day.isBefore(LocalDate.now())) return fail(422, "The request date cannot be in the past.");
            if (!(amount >= 100)) return fail(422, "The minimum cash advance is 100.");
            if (reason == null) return fail(422, "Please select a valid reason.");
            JsonObject advance = file(s, r, "CASH_ADVANCE", "CA", obj("request_date", day.toString(), "amount", amount,
                    "cash_advance_reason_id", reason.get("cash_advance_reason_id"), "reason", reason.get("reason_name")));
            return ok("Cash advance request submitted.", "reference_no", advance.get("reference_no"));
        });

        // ---- every request the employee filed in a year, in the rows LeaveMonitoringAdapter binds

        s.route("GET", "api/mobile/request-monitoring", EMPLOYEE, r -> {
            String year = number(r.param("year")).intValue() + "-";
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject q : mine(s, r, "hr_requests")) {
                if (!text(q, "filed_at").startsWith(year)) continue;
                String filed = text(q, "filed_at").substring(0, 10);
                switch (text(q, "request_type")) {
                    case "LEAVE":
                        rows.add(row(q, "Leave: " + text(q, "leave_name"), text(q, "date_from"), text(q, "date_to"), q.get("total_days")));
                        break;
                    case "OVERTIME":
                        rows.add(row(q, "Overtime " + text(q, "time_start") + "-" + text(q, "time_end"), text(q, "ot_date"), text(q, "ot_date"), 1));
                        break;
                    case "LOAN":
                        rows.add(row(q, "Loan: " + text(q, "loan_type") + " ₱" + money(q.get("amount").getAsDouble())
                                + " / " + text(q, "terms_months") + " months", filed, filed, 1));
                        break;
                    default:
                        rows.add(row(q, "Cash Advance ₱" + money(q.get("amount").getAsDouble()), text(q, "request_date"), text(q, "request_date"), 1));
                }
            }
            rows.sort(Comparator.comparing((JsonObject q) -> text(q, "filed_at")).reversed());
            JsonArray requests = new JsonArray();
            rows.forEach(requests::add);
            return ok("Requests loaded.", "requests", requests);
        });
    }

    /** Stores a new PENDING request of the signed-in employee and returns it. */
    private static JsonObject file(StubServer s, StubServer.Request r, String type, String prefix, JsonObject request) {
        int id = s.nextId("hr_requests");
        request.addProperty("id", id);
        request.addProperty("reference_no", String.format(Locale.US, "%s-%04d", prefix, id));
        request.addProperty("request_type", type);
        request.addProperty("employee_no", text(r.account, "employee_no"));
        request.addProperty("status", "PENDING");
        request.addProperty("filed_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        s.list("hr_requests").add(request);
        return request;
    }

    private static JsonObject row(JsonObject q, String name, String from, String to, Object days) {
        return obj("leave_no", q.get("reference_no"), "leave_name", name, "date_from", from, "date_to", to,
                "total_days", days, "reason", q.get("reason"), "status", q.get("status"), "remarks", q.get("remarks"),
                "filed_at", q.get("filed_at"));
    }

    /** Days of APPROVED leave of this type that start in the year. */
    private static int usedCredits(StubServer s, StubServer.Request r, JsonObject type, int year) {
        int used = 0;
        for (JsonObject leave : requests(s, r, "LEAVE")) {
            if ("APPROVED".equals(text(leave, "status")) && text(leave, "leave_type_id").equals(text(type, "leave_type_id"))
                    && text(leave, "date_from").startsWith(year + "-")) {
                used += leave.get("total_days").getAsInt();
            }
        }
        return used;
    }

    private static List<JsonObject> requests(StubServer s, StubServer.Request r, String type) {
        List<JsonObject> list = mine(s, r, "hr_requests");
        list.removeIf(q -> !type.equals(text(q, "request_type")));
        return list;
    }

    /** The records of db[key] that belong to the signed-in employee. */
    private static List<JsonObject> mine(StubServer s, StubServer.Request r, String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : s.list(key)) {
            if (text(element.getAsJsonObject(), "employee_no").equals(text(r.account, "employee_no"))) {
                list.add(element.getAsJsonObject());
            }
        }
        return list;
    }

    private static String text(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }

    /** The number in the text, or NaN. */
    private static Double number(String text) {
        try {
            return Double.parseDouble(text.replace(",", ""));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalTime time(String text) {
        try {
            return LocalTime.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
