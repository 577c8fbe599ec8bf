package com.dorvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;


import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;

/**
 * HR and info paths: payslips, payroll calendar and information, employment information, HR
 * contact, announcements, About and the digital ID, plus the images they link to (plain
 * solid-colour PNGs made here). Seed data: hr-info.json, keyed by employee_no.
 */
final class HrInfoRoutes {

    private HrInfoRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "api/mobile/payslips", StubServer.EMPLOYEE, r -> {
            JsonArray rows = new JsonArray();
            for (JsonObject slip : payslips(s, r.account)) {
                JsonObject row = obj("payroll_detail_id", slip.get("payroll_detail_id"), "period_start", slip.get("period_start"),
                        "period_end", slip.get("period_end"), "payout_date", slip.get("payout_date"), "status", slip.get("status"));
                totals(slip).entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
                rows.add(row);
            }
            return ok(rows.isEmpty() ? "No payslips yet." : "Payslips loaded.", "payslips", rows);
        });

        s.route("GET", "api/mobile/payslip/{id}", StubServer.EMPLOYEE, r -> {
            JsonObject slip = null;
            for (JsonObject each : payslips(s, r.account)) {
                if (each.get("payroll_detail_id").getAsString().equals(r.param("id"))) slip = each;
            }
            if (slip == null) return fail(404, "Payslip not found.");
            JsonObject profile = profile(s, r.account);
            JsonObject payroll = obj("period_start", slip.get("period_start"), "period_end", slip.get("period_end"),
                    "payout_date", slip.get("payout_date"), "status", slip.get("status"));
            totals(slip).entrySet().forEach(e -> payroll.add(e.getKey(), e.getValue()));
            return ok("Payslip loaded.",
                    "employee", obj("employee_name", r.account.get("full_name"), "employee_no", r.account.get("employee_no"),
                            "position_name", r.account.get("position_name"), "official_rate", field(profile, "basic_salary"),
                            "company_name", field(profile, "company_name"), "branch_name", field(profile, "branch_name")),
                    "payroll", payroll,
                    "earnings", slip.get("earnings"),
                    "adjustments", obj("allowance", sum(slip.getAsJsonArray("allowances"), "amount")),
                    "deductions", slip.get("deductions"),
                    "allowances", slip.get("allowances"), "loan_items", slip.get("loan_items"),
                    "cash_advance_items", slip.get("cash_advance_items"), "other_deduction_items", slip.get("other_deduction_items"));
        });

        s.route("GET", "api/mobile/payroll-calendar", StubServer.EMPLOYEE, r -> {
            YearMonth month;
            try {
                month = YearMonth.of(Integer.parseInt(r.param("year")), Integer.parseInt(r.param("month")));
            } catch (Exception e) {
                return fail(422, "Invalid month or year.");
            }
            JsonArray events = new JsonArray();
            event(events, month.atDay(10), "CUTOFF", "1st cut-off");
            event(events, month.atDay(15), "PAYDAY", "Pay day");
            event(events, month.atDay(25), "CUTOFF", "2nd cut-off");
            event(events, month.atEndOfMonth(), "PAYDAY", "Pay day");
            for (JsonElement element : s.list("payroll_holidays")) {
                JsonObject holiday = element.getAsJsonObject();
                String[] md = holiday.get("date").getAsString().split("-");
                if (Integer.parseInt(md[0]) == month.getMonthValue()) {
                    event(events, month.atDay(Integer.parseInt(md[1])), holiday.get("type").getAsString(), holiday.get("name").getAsString());
                }
            }
            return ok("Payroll calendar loaded.", "events", events);
        });

        s.route("GET", "api/mobile/payroll-information", StubServer.EMPLOYEE, r -> {
            JsonObject profile = profile(s, r.account);
            List<JsonObject> slips = payslips(s, r.account);
            if (profile == null || slips.isEmpty()) return fail(404, "No payroll information yet.");
            JsonObject last = slips.get(0);
            JsonObject earnings = last.getAsJsonObject("earnings");
            JsonObject payroll = obj("payroll_type", profile.get("payroll_type"), "salary_type", profile.get("salary_type"),
                    "basic_salary", profile.get("basic_salary"), "period_start", last.get("period_start"), "period_end", last.get("period_end"),
                    "payout_date", last.get("payout_date"), "status", last.get("status"),
                    "overtime_pay", sumKind(earnings, "ot"), "holiday_pay", sumKind(earnings, "hol"), "night_diff_pay", sumKind(earnings, "nd"),
                    "allowances", sum(last.getAsJsonArray("allowances"), "amount"), "incentives", 0, "bonuses", 0,
                    "late_deduction", num(earnings, "undertime"), "absent_deduction", num(earnings, "absent"),
                    "loan_deduction", sum(last.getAsJsonArray("loan_items"), "amount"),
                    "cash_advance", sum(last.getAsJsonArray("cash_advance_items"), "amount"));
            totals(last).entrySet().forEach(e -> payroll.add(e.getKey(), e.getValue()));
            String year = last.get("period_end").getAsString().substring(0, 4);
            double gross = 0, deductions = 0;
            for (JsonObject slip : slips) {
                if (!slip.get("period_end").getAsString().startsWith(year)) continue;
                JsonObject t = totals(slip);
                gross += t.get("gross_pay").getAsDouble();
                deductions += t.get("total_deductions").getAsDouble();
            }
            return ok("Payroll information loaded.", "payroll", payroll,
                    "bank", obj("bank_name", profile.get("bank_name"), "account_name", profile.get("account_name"),
                            "account_number", profile.get("account_number"), "account_type", profile.get("account_type")),
                    "ytd", obj("year", Integer.parseInt(year), "gross_pay", round(gross), "total_deductions", round(deductions),
                            "net_pay", round(gross - deductions)));
        });

        s.route("GET", "api/mobile/employment-information", StubServer.EMPLOYEE, r -> {
            JsonObject p = profile(s, r.account);
            if (p == null) return fail(404, "No employment information yet.");
            Period service = Period.between(LocalDate.parse(p.get("date_hired").getAsString()), LocalDate.now());
            return ok("Employment information loaded.",
                    "profile", obj("full_name", r.account.get("full_name"), "employee_no", r.account.get("employee_no"),
                            "employment_status", p.get("employment_status"), "employee_type", p.get("employee_type")),
                    "employment", obj("company_name", p.get("company_name"), "branch_name", p.get("branch_name"),
                            "department_name", r.account.get("department"), "position_name", r.account.get("position_name"),
                            "date_hired", p.get("date_hired"), "regularized_date", p.get("regularized_date"),
                            "years_of_service", service.getYears() + " yr " + service.getMonths() + " mo"),
                    "work", obj("shift_name", p.get("shift_name"), "rest_day", p.get("rest_day"),
                            "payroll_type", p.get("payroll_type"), "salary_type", p.get("salary_type")),
                    "government", obj("sss_no", p.get("sss_no"), "philhealth_no", p.get("philhealth_no"),
                            "pagibig_no", p.get("pagibig_no"), "tin_no", p.get("tin_no")),
                    "last_updated", p.get("last_updated"));
        });

        s.route("GET", "api/mobile/hr-contact", StubServer.EMPLOYEE, r -> ok("HR contact loaded.", "contact", s.db.get("hr_contact")));

        s.route("GET", "api/mobile/announcements", StubServer.EMPLOYEE, r -> {
            String month = String.format("%04d-%02d", Integer.parseInt(r.param("year")), Integer.parseInt(r.param("month")));
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : s.list("announcements")) {
                if (element.getAsJsonObject().get("published_at").getAsString().startsWith(month)) found.add(element.getAsJsonObject());
            }
            found.sort(Comparator.comparing((JsonObject a) -> !a.get("is_pinned").getAsBoolean())
                    .thenComparing(a -> a.get("published_at").getAsString(), Comparator.reverseOrder()));
            JsonArray rows = new JsonArray();
            for (JsonObject a : found) {
                rows.add(obj("title", a.get("title"), "announcement_type", a.get("announcement_type"), "caption", a.get("caption"),
                        "published_at", a.get("published_at"), "is_pinned", a.get("is_pinned"),
                        "image_url", s.baseUrl() + "storage/announcements/" + a.get("id").getAsInt() + ".png"));
            }
            return ok("Announcements loaded.", "announcements", rows);
        });

        s.route("GET", "api/mobile/about", null, r -> {
            JsonObject about = s.db.getAsJsonObject("about").deepCopy();
            JsonObject latest = null;
            for (JsonElement element : s.list("app_versions")) {
                JsonObject version = element.getAsJsonObject();
                if (version.get("app_name").getAsString().equals("employee_app")
                        && (latest == null || version.get("version_code").getAsInt() > latest.get("version_code").getAsInt())) {
                    latest = version;
                }
            }
            if (latest != null) {
                about.getAsJsonObject("application").add("version_name", latest.get("version_name"));
                about.getAsJsonObject("application").addProperty("build_number", latest.get("version_code").getAsString());
            }
            about.addProperty("success", true);
            about.addProperty("message", "About loaded.");
            return StubServer.raw(200, about);
        });

        s.route("GET", "api/mobile/digital-id", StubServer.EMPLOYEE, r -> {
            JsonObject p = profile(s, r.account);
            if (p == null) return fail(404, "No digital ID yet.");
            String files = s.baseUrl() + "storage/";
            String employeeNo = r.account.get("employee_no").getAsString();
            JsonObject front = obj("employee_no", employeeNo, "position_name", r.account.get("position_name"),
                    "full_name", r.account.get("full_name"), "company_address", p.get("company_address"), "birthdate", p.get("birthdate"),
                    "company_logo_url", files + "company/logo.png", "photo_url", files + "employees/" + employeeNo + "/photo.png",
                    "employee_signature_url", files + "employees/" + employeeNo + "/signature.png");
            JsonObject back = obj("full_name", r.account.get("full_name"), "employee_no", employeeNo,
                    "sss_no", p.get("sss_no"), "philhealth_no", p.get("philhealth_no"), "pagibig_no", p.get("pagibig_no"), "tin_no", p.get("tin_no"),
                    "address", p.get("address"), "emergency_name", p.get("emergency_name"), "emergency_contact", p.get("emergency_contact"),
                    "company", p.get("company_name"), "copyright", "© " + LocalDate.now().getYear() + " " + p.get("company_name").getAsString(),
                    "id_start_date", p.get("id_start_date"), "id_end_date", p.get("id_end_date"),
                    "authorized_signature_url", files + "company/hr-signature.png");
            return ok("Digital ID loaded.", "id_card", obj("front", front, "back", back));
        });

        // The images: solid colours, one per kind, made on request.
        s.route("GET", "storage/announcements/{file}", null, r -> {
            JsonObject a = s.find("announcements", "id", r.param("file").replace(".png", ""));
            return a == null ? fail(404, "Image not found.") : png(480, 240, a.get("color").getAsString());
        });
        s.route("GET", "storage/employees/{employeeNo}/{file}", null, r -> {
            if (s.find(StubServer.EMPLOYEE, "employee_no", r.param("employeeNo")) == null) return fail(404, "Image not found.");
            if (r.param("file").equals("photo.png")) return png(300, 360, PHOTO);
            return r.param("file").equals("signature.png") ? png(300, 100, SIGNATURE) : fail(404, "Image not found.");
        });
        s.route("GET", "storage/company/{file}", null, r -> {
            if (r.param("file").equals("logo.png")) return png(200, 200, LOGO);
            return r.param("file").equals("hr-signature.png") ? png(300, 100, HR_SIGNATURE) : fail(404, "Image not found.");
        });
    }

    static final String PHOTO = "#4A6FA5";
    static final String SIGNATURE = "#7E22CE";
    static final String LOGO = "#F97316";
    static final String HR_SIGNATURE = "#BE123C";

    private static StubServer.Reply png(int width, int height, String color) throws IOException {
        return StubServer.png(width, height, Integer.decode(color));
    }

    /** The employee's payslips, newest period first. */
    private static List<JsonObject> payslips(StubServer s, JsonObject account) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : s.list("payslips")) {
            JsonObject slip = element.getAsJsonObject();
            if (slip.get("employee_no").getAsString().equals(account.get("employee_no").getAsString())) found.add(slip);
        }
        found.sort(Comparator.comparing((JsonObject slip) -> slip.get("period_end").getAsString()).reversed());
        return found;
    }

    private static JsonObject profile(StubServer s, JsonObject account) {
        return s.find("hr_profiles", "employee_no", account.get("employee_no").getAsString());
    }

    /** Gross = earnings (absent and undertime taken off, balances and hours left out) + allowances; deductions = all items. */
    static JsonObject totals(JsonObject slip) {
        double gross = sum(slip.getAsJsonArray("allowances"), "amount");
        for (Map.Entry<String, JsonElement> e : slip.getAsJsonObject("earnings").entrySet()) {
            String key = e.getKey();
            if (key.endsWith("_hours") || key.endsWith("_balance")) continue;
            gross += (key.equals("absent") || key.equals("undertime") ? -1 : 1) * e.getValue().getAsDouble();
        }
        double deductions = sum(slip.getAsJsonArray("loan_items"), "amount") + sum(slip.getAsJsonArray("cash_advance_items"), "amount")
                + sum(slip.getAsJsonArray("other_deduction_items"), "amount");
        for (Map.Entry<String, JsonElement> e : slip.getAsJsonObject("deductions").entrySet()) deductions += e.getValue().getAsDouble();
        return obj("gross_pay", round(gross), "total_deductions", round(deductions), "net_pay", round(gross - deductions));
    }

    private static double sum(JsonArray items, String field) {
        double total = 0;
        if (items != null) {
            for (JsonElement item : items) total += num(item.getAsJsonObject(), field);
        }
        return round(total);
    }

    /** Sum of the money fields of one kind: "hol" (any holiday pay), else "ot" (overtime), else "nd" (night differential). */
    private static double sumKind(JsonObject earnings, String kind) {
        double total = 0;
        for (Map.Entry<String, JsonElement> e : earnings.entrySet()) {
            String key = e.getKey();
            if (key.endsWith("_hours")) continue;
            String of = key.contains("hol") ? "hol" : key.matches("(.*_)?otex?(_.*)?") ? "ot" : key.matches("(.*_)?nd(_.*)?") ? "nd" : "";
            if (of.equals(kind)) total += e.getValue().getAsDouble();
        }
        return round(total);
    }

    private static double num(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null ? 0 : value.getAsDouble();
    }

    private static JsonElement field(JsonObject object, String name) {
        return object == null ? null : object.get(name);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static void event(JsonArray events, LocalDate date, String type, String title) {
        events.add(obj("calendar_date", date.toString(), "event_type", type, "title", title));
    }
}
