package com.dorvizo.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.dorvizo.stubserver.StubServer.CUSTOMER;
import static com.dorvizo.stubserver.StubServer.EMPLOYEE;
import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;

/**
 * Sign-in paths: the version check and its update file, the central server's account resolver and
 * quick-login status checks (answered from the "devices" records: device_uuid, device_name and
 * employee_no or customer_no), password login, device registration, the employee's messaging token,
 * logout and forgot password.
 */
final class SignInRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SignInRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "api/mobile/check-version", null, r -> {
            String app = r.param("app_name");
            int current = Integer.parseInt(r.param("version_code"));
            JsonObject latest = null;
            for (JsonElement element : s.list("app_versions")) {
                JsonObject version = element.getAsJsonObject();
                if (version.get("app_name").getAsString().equals(app)
                        && (latest == null || version.get("version_code").getAsInt() > latest.get("version_code").getAsInt())) {
                    latest = version;
                }
            }
            if (latest == null || latest.get("version_code").getAsInt() <= current) {
                return ok("The app is up to date.", "update_available", false, "latest_version_code", current);
            }
            return ok("A new version is available.",
                    "update_available", true,
                    "latest_version_code", latest.get("version_code").getAsInt(),
                    "latest_version_name", latest.get("version_name").getAsString(),
                    "apk_url", s.baseUrl() + "storage/apk/" + latest.get("file_name").getAsString(),
                    "file_name", latest.get("file_name").getAsString(),
                    "changelog", latest.get("changelog").getAsString(),
                    "is_required", latest.get("is_required").getAsBoolean());
        });

        // The update file of a listed version: a small zip standing in for the APK.
        s.route("GET", "storage/apk/{file}", null, r -> {
            JsonObject version = s.find("app_versions", "file_name", r.param("file"));
            if (version == null) {
                return fail(404, "File not found.");
            }
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                zip.putNextEntry(new ZipEntry("stand-in-update.txt"));
                zip.write(("DorviZo employee app " + version.get("version_name").getAsString()
                        + " (stand-in update file)\n").getBytes(StandardCharsets.UTF_8));
            }
            return StubServer.bytes(apk.toByteArray(), "application/vnd.android.package-archive");
        });

        s.route("POST", "api/mobile/resolve-account", null, r -> {
            if (blank(r.param("login_key"))) {
                return fail(422, "The login key is required.");
            }
            if (account(s, r.param("login_key")) == null) {
                return fail(404, "Account not found.");
            }
            JsonObject tenant = s.list("tenants").get(0).getAsJsonObject().deepCopy();
            tenant.addProperty("base_url", s.baseUrl());
            return ok("Account found.", "tenant", tenant);
        });

        s.route("POST", "api/mobile/unified-login", null, r -> {
            String key = blank(r.param("login_key")) ? r.param("username") : r.param("login_key");
            if (blank(key) || blank(r.param("password"))) {
                return fail(422, "The login key and password are required.");
            }
            JsonObject account = account(s, key);
            if (account == null) {
                return fail(404, "Account not found.");
            }
            if (!account.has("password") || !account.get("password").getAsString().equals(r.param("password"))) {
                return fail(401, "Incorrect password.");
            }
            if (!blank(r.param("fcm_token"))) {
                account.addProperty("fcm_token", r.param("fcm_token"));
            }
            if (account.has("customer_no")) {
                return ok("Login successful.", "portal", "CUSTOMER", "token", s.issueToken(CUSTOMER, account),
                        "customer", obj("customer_id", account.get("id"), "customer_no", account.get("customer_no"),
                                "full_name", account.get("full_name"), "email", account.get("email"),
                                "status", account.get("status")));
            }
            return ok("Login successful.", "portal", "EMPLOYEE", "token", s.issueToken(EMPLOYEE, account),
                    "employee", obj("employee_id", account.get("id"), "employee_no", account.get("employee_no"),
                            "full_name", account.get("full_name"), "email", account.get("email"),
                            "position_name", account.get("position_name")));
        });

        s.route("POST", "api/customer/mobile/register-device", CUSTOMER, r -> registerDevice(s, r, "customer_no"));
        s.route("POST", "api/mobile/register-device", EMPLOYEE, r -> registerDevice(s, r, "employee_no"));

        s.route("POST", "api/mobile/employee/firebase-token", EMPLOYEE, r -> {
            if (blank(r.param("fcm_token"))) {
                return fail(422, "The fcm token is required.");
            }
            r.account.addProperty("fcm_token", r.param("fcm_token").trim());
            return ok("Firebase token saved.");
        });

        s.route("POST", "api/mobile/logout", EMPLOYEE, r -> {
            s.endSession(r.token);
            return ok("Logged out.");
        });

        s.route("POST", "api/customer/mobile/quick-login-status", null, r -> {
            JsonObject customer = quickLoginAccount(s, r.param("device_uuid"), CUSTOMER, "customer_no");
            if (customer == null) {
                return ok("Quick login is not set up on this device.", "quick_login_available", false);
            }
            return ok("Quick login is available.", "quick_login_available", true,
                    "customer", obj("customer_no", customer.get("customer_no"), "full_name", customer.get("full_name")));
        });

        s.route("POST", "api/mobile/quick-login/status", null, r -> {
            JsonObject employee = quickLoginAccount(s, r.param("device_uuid"), EMPLOYEE, "employee_no");
            if (employee == null) {
                return ok("Quick login is not set up on this device.", "quick_login_available", false);
            }
            return ok("Quick login is available.", "quick_login_available", true,
                    "employee", obj("employee_no", employee.get("employee_no"), "full_name", employee.get("full_name")));
        });

        // Forgot password: a code per account in "password_resets" (printed here instead of mailed).
        s.route("POST", "api/customer/mobile/forgot-password/send-otp", null, r -> {
            String email = r.param("email");
            if (blank(email)) {
                return fail(422, "The email is required.");
            }
            List<JsonObject> matches = new ArrayList<>();
            for (String kind : new String[]{CUSTOMER, EMPLOYEE}) {
                for (JsonElement element : s.list(kind)) {
                    JsonObject account = element.getAsJsonObject();
                    if (account.has("email") && account.get("email").getAsString().equalsIgnoreCase(email.trim())
                            && (blank(r.param("account_no")) || accountNo(account).equalsIgnoreCase(r.param("account_no").trim()))) {
                        matches.add(account);
                    }
                }
            }
            if (matches.isEmpty()) {
                return fail(404, blank(r.param("account_no"))
                        ? "No account uses this email address."
                        : "No account with this number uses this email address.");
            }
            if (matches.size() > 1) {
                return fail(409, "This email is linked to multiple accounts. Enter your Customer No. or Employee No.",
                        "code", "MULTIPLE_ACCOUNTS_FOUND");
            }
            JsonObject account = matches.get(0);
            s.list("password_resets").remove(reset(s, email, accountNo(account)));
            String otp = String.format("%06d", RANDOM.nextInt(1_000_000));
            s.list("password_resets").add(obj("email", email.trim(), "account_no", accountNo(account), "otp", otp, "verified", false));
            System.out.println("Forgot-password OTP for " + email.trim() + " (" + accountNo(account) + "): " + otp);
            return ok("OTP sent to your email.", "portal", portal(account), "account_no", accountNo(account));
        });

        s.route("POST", "api/customer/mobile/forgot-password/verify-otp", null, r -> {
            JsonObject reset = reset(s, r.param("email"), r.param("account_no"));
            if (reset == null) {
                return fail(404, "Request a new OTP first.");
            }
            if (!reset.get("otp").getAsString().equals(r.param("otp"))) {
                return fail(422, "Invalid OTP.");
            }
            reset.addProperty("verified", true);
            return ok("OTP verified.", "portal", portal(account(s, reset.get("account_no").getAsString())),
                    "account_no", reset.get("account_no"));
        });

        s.route("POST", "api/customer/mobile/forgot-password/update", null, r -> {
            JsonObject reset = reset(s, r.param("email"), r.param("account_no"));
            if (reset == null || !reset.get("verified").getAsBoolean() || !reset.get("otp").getAsString().equals(r.param("otp"))) {
                return fail(422, "Verify your OTP first.");
            }
            String password = r.param("password");
            if (password == null || password.length() < 6) {
                return fail(422, "The password must be at least 6 characters.");
            }
            if (!password.equals(r.param("password_confirmation"))) {
                return fail(422, "The password confirmation does not match.");
            }
            JsonObject account = account(s, reset.get("account_no").getAsString());
            account.addProperty("password", password);
            s.list("password_resets").remove(reset);
            return ok("Password updated successfully.", "portal", portal(account), "account_no", accountNo(account));
        });
    }

    private static StubServer.Reply registerDevice(StubServer s, StubServer.Request r, String numberField) {
        if (blank(r.param("device_uuid"))) {
            return fail(422, "The device uuid is required.");
        }
        String number = r.account.get(numberField).getAsString();
        for (JsonElement element : s.list("registered_devices")) {
            JsonObject device = element.getAsJsonObject();
            if (device.get("device_uuid").getAsString().equals(r.param("device_uuid")) && device.has(numberField)
                    && device.get(numberField).getAsString().equals(number)) {
                device.addProperty("device_name", r.param("device_name"));
                return ok("Device registered.");
            }
        }
        s.list("registered_devices").add(obj("device_uuid", r.param("device_uuid"), "device_name", r.param("device_name"), numberField, number));
        return ok("Device registered.");
    }

    /** The account of the kind that the "devices" record for this uuid names, or null. */
    static JsonObject quickLoginAccount(StubServer s, String deviceUuid, String kind, String numberField) {
        if (blank(deviceUuid)) {
            return null;
        }
        for (JsonElement element : s.list("devices")) {
            JsonObject device = element.getAsJsonObject();
            if (device.get("device_uuid").getAsString().equals(deviceUuid) && device.has(numberField)) {
                return s.find(kind, numberField, device.get(numberField).getAsString());
            }
        }
        return null;
    }

    /** The customer, else the employee, whose number or email is the key, or null. */
    private static JsonObject account(StubServer s, String key) {
        String k = key.trim();
        JsonObject account = s.find(CUSTOMER, "customer_no", k);
        if (account == null) account = s.find(CUSTOMER, "email", k);
        if (account == null) account = s.find(EMPLOYEE, "employee_no", k);
        if (account == null) account = s.find(EMPLOYEE, "email", k);
        return account;
    }

    private static JsonObject reset(StubServer s, String email, String accountNo) {
        for (JsonElement element : s.list("password_resets")) {
            JsonObject reset = element.getAsJsonObject();
            if (reset.get("email").getAsString().equalsIgnoreCase(String.valueOf(email).trim())
                    && reset.get("account_no").getAsString().equalsIgnoreCase(String.valueOf(accountNo).trim())) {
                return reset;
            }
        }
        return null;
    }

    private static String accountNo(JsonObject account) {
        return account.has("customer_no") ? account.get("customer_no").getAsString() : account.get("employee_no").getAsString();
    }

    private static String portal(JsonObject account) {
        return account.has("customer_no") ? "CUSTOMER" : "EMPLOYEE";
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
