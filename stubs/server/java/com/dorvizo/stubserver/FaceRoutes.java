package com.dorvizo.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.imageio.ImageIO;

import static com.dorvizo.stubserver.StubServer.fail;
import static com.dorvizo.stubserver.StubServer.obj;
import static com.dorvizo.stubserver.StubServer.ok;

/**
 * Face paths: employee and customer quick login by face, face enrolment, its approval (standing in
 * for HR) and verification, time in/out with its location, live location while timed in, and the
 * customer's face registration.
 *
 * A face here is a 64-bit average hash of the photo (8x8 grey blocks, each brighter or darker than
 * the mean), kept as 16 hex digits in "face_profiles" records {employee_no or customer_no, status
 * PENDING|APPROVED, signature, submitted_at}. Two photos match when their hashes differ in at most
 * MAX_DISTANCE bits; a photo of one flat colour holds no face. The seed's approved signature is
 * that of the face picture the tests draw (FaceTest.face()). Attendance records go to the
 * top-level "attendance" array, one per employee and day: {id, employee_no, date yyyy-MM-dd,
 * time_in / time_out / break_out / break_in HH:mm:ss (each absent until done), status, latitude_in,
 * longitude_in, latitude_out, longitude_out, face_match_score}.
 */
final class FaceRoutes {

    private static final int MAX_DISTANCE = 10;
    private static final long VERIFY_VALID_MILLIS = 10 * 60 * 1000L;
    private static final List<String> ACTIONS = List.of("time-in", "time-out", "break-out", "break-in");

    private FaceRoutes() {
    }

    static void register(StubServer s) {
        s.route("POST", "api/mobile/quick-login", null, r -> {
            JsonObject employee = SignInRoutes.quickLoginAccount(s, r.param("device_uuid"), StubServer.EMPLOYEE, "employee_no");
            if (employee == null) return fail(404, "This device is not registered for quick login.");
            StubServer.Reply refused = match(s, "employee_no", employee, r.files.get("image"));
            if (refused != null) return refused;
            return ok("Welcome back, " + employee.get("full_name").getAsString() + ".",
                    "token", s.issueToken(StubServer.EMPLOYEE, employee),
                    "employee", obj("employee_id", employee.get("id").getAsInt(),
                            "employee_no", employee.get("employee_no").getAsString(),
                            "full_name", employee.get("full_name").getAsString(),
                            "email", employee.get("email").getAsString()));
        });

        s.route("POST", "api/customer/mobile/quick-login", null, r -> {
            JsonObject customer = SignInRoutes.quickLoginAccount(s, r.param("device_uuid"), StubServer.CUSTOMER, "customer_no");
            if (customer == null) return fail(404, "This device is not registered for quick login.");
            StubServer.Reply refused = match(s, "customer_no", customer, r.files.get("image"));
            if (refused != null) return refused;
            return ok("Welcome back, " + customer.get("full_name").getAsString() + ".",
                    "token", s.issueToken(StubServer.CUSTOMER, customer),
                    "customer", obj("customer_id", customer.get("id"), "customer_no", customer.get("customer_no"),
                            "full_name", customer.get("full_name"), "email", customer.get("email"),
                            "status", customer.get("status")));
        });

        s.route("POST", "api/employee/enroll-face", StubServer.EMPLOYEE, r -> {
            String signature = signature(r.files.get("image"));
            if (signature == null) return fail(422, "No face was found in the photo. Please try again.");
            JsonObject profile = profile(s, "employee_no", r.account.get("employee_no").getAsString(), "PENDING");
            profile.addProperty("signature", signature);
            profile.addProperty("submitted_at", now("yyyy-MM-dd HH:mm:ss"));
            profile.addProperty("photo", java.util.Base64.getEncoder().encodeToString(r.files.get("image")));
            r.account.addProperty("face_image_path", "faces/" + r.account.get("employee_no").getAsString() + ".jpg");
            return ok("Face profile submitted successfully.", "status", "PENDING");
        });

        // HR's approval belongs to another system; this local path stands in for it. The pending face
        // replaces the employee's approved one.
        s.route("POST", "api/stub/face/{employee_no}/approve", null, r -> {
            JsonObject pending = profile(s, "employee_no", r.param("employee_no"), "PENDING");
            if (!pending.has("signature")) {
                s.list("face_profiles").remove(pending);
                return fail(404, "No face of this employee awaits approval.");
            }
            s.list("face_profiles").remove(profile(s, "employee_no", r.param("employee_no"), "APPROVED"));
            pending.addProperty("status", "APPROVED");
            return ok("Face approved.");
        });

        // The enrolled photo that the employee dashboard shows (face_image_path).
        s.route("GET", "storage/faces/{file}", null, r -> {
            for (JsonElement element : s.list("face_profiles")) {
                JsonObject profile = element.getAsJsonObject();
                if (profile.has("photo") && r.param("file").equals(profile.get("employee_no").getAsString() + ".jpg")) {
                    return StubServer.bytes(java.util.Base64.getDecoder().decode(profile.get("photo").getAsString()), "image/jpeg");
                }
            }
            return fail(404, "No face photo.");
        });

        s.route("POST", "api/employee/verify-face", StubServer.EMPLOYEE, r -> {
            StubServer.Reply refused = match(s, "employee_no", r.account, r.files.get("image"));
            if (refused != null) return refused;
            JsonObject profile = profile(s, "employee_no", r.account.get("employee_no").getAsString(), "APPROVED");
            profile.addProperty("verified_at", System.currentTimeMillis());
            return ok("Face verified.", "score", profile.get("last_score").getAsDouble());
        });

        s.route("GET", "api/mobile/employee/live-location/status", StubServer.EMPLOYEE, r ->
                ok("Live location status.", "tracking_enabled", timedIn(s, r.account), "interval_seconds", 60));

        s.route("POST", "api/mobile/employee/live-location", StubServer.EMPLOYEE, r -> {
            double[] at = location(r);
            if (at == null) return fail(422, "A valid location is required.");
            if (!timedIn(s, r.account)) {
                return fail(403, "Live location is tracked only while you are timed in.", "tracking_enabled", false);
            }
            String employeeNo = r.account.get("employee_no").getAsString();
            JsonObject last = s.find("live_locations", "employee_no", employeeNo);
            if (last == null) s.list("live_locations").add(last = obj("employee_no", employeeNo));
            last.addProperty("latitude", at[0]);
            last.addProperty("longitude", at[1]);
            if (r.param("accuracy") != null) last.addProperty("accuracy", Double.parseDouble(r.param("accuracy")));
            last.addProperty("recorded_at", now("yyyy-MM-dd HH:mm:ss"));
            return ok("Location updated.", "tracking_enabled", true);
        });

        // After enroll-face and verify-face, which share this prefix.
        s.route("POST", "api/employee/{action}", StubServer.EMPLOYEE, r -> {
            String action = r.param("action");
            if (!ACTIONS.contains(action)) return fail(404, "Unknown attendance action: " + action);
            double[] at = location(r);
            if (at == null) return fail(422, "A valid location is required.");
            String employeeNo = r.account.get("employee_no").getAsString();
            JsonObject profile = profile(s, "employee_no", employeeNo, "APPROVED");
            JsonElement verifiedAt = profile.remove("verified_at");
            if (verifiedAt == null || System.currentTimeMillis() - verifiedAt.getAsLong() > VERIFY_VALID_MILLIS) {
                return fail(422, "Please verify your face first.");
            }
            String date = now("yyyy-MM-dd");
            String time = now("HH:mm:ss");
            JsonObject record = today(s, employeeNo);
            if (action.equals("time-in")) {
                if (record != null) return fail(422, "You have already timed in today.");
                record = obj("id", s.nextId("attendance"), "employee_no", employeeNo, "date", date, "time_in", time,
                        "status", "PRESENT", "latitude_in", at[0], "longitude_in", at[1],
                        "face_match_score", r.param("face_match_score") == null ? null : Double.parseDouble(r.param("face_match_score")));
                s.list("attendance").add(record);
            } else {
                if (record == null || record.has("time_out")) return fail(422, "You are not timed in today.");
                String field = action.replace('-', '_');
                if (record.has(field)) return fail(422, "Your " + action.replace('-', ' ') + " is already recorded.");
                record.addProperty(field, time);
                if (action.equals("time-out")) {
                    record.addProperty("latitude_out", at[0]);
                    record.addProperty("longitude_out", at[1]);
                }
            }
            String label = action.replace("-", " ");
            return ok(Character.toUpperCase(label.charAt(0)) + label.substring(1) + " recorded successfully.",
                    "employee_name", r.account.get("full_name").getAsString(),
                    "time", date + " " + time,
                    "attendance", record);
        });

        s.route("POST", "api/customer/mobile/register-face", StubServer.CUSTOMER, r -> {
            String signature = signature(r.files.get("image"));
            if (signature == null) return fail(422, "No face was found in the photo. Please try again.");
            JsonObject profile = profile(s, "customer_no", r.account.get("customer_no").getAsString(), "PENDING");
            profile.addProperty("signature", signature);
            profile.addProperty("submitted_at", now("yyyy-MM-dd HH:mm:ss"));
            if (r.param("device_uuid") != null) profile.addProperty("device_uuid", r.param("device_uuid"));
            if (r.param("device_name") != null) profile.addProperty("device_name", r.param("device_name"));
            r.account.addProperty("face_status", "PENDING");
            return ok("Face registered successfully.", "face_status", "PENDING");
        });
    }

    /** Checks the photo against the account's approved face; null when it matches (score kept on the profile). */
    private static StubServer.Reply match(StubServer s, String ownerField, JsonObject account, byte[] image) {
        String signature = signature(image);
        if (signature == null) return fail(422, "No face was found in the photo. Please try again.");
        JsonObject profile = profile(s, ownerField, account.get(ownerField).getAsString(), "APPROVED");
        if (!profile.has("signature")) {
            return fail(422, "You have no approved face profile. Please register your face and wait for HR approval.");
        }
        int distance = Long.bitCount(Long.parseUnsignedLong(signature, 16)
                ^ Long.parseUnsignedLong(profile.get("signature").getAsString(), 16));
        if (distance > MAX_DISTANCE) return fail(422, "Face not recognized. Please try again.");
        profile.addProperty("last_score", Math.round((64 - distance) * 10000.0 / 64) / 100.0);
        return null;
    }

    /** The owner's face profile with that status; a new, unsaved one for an approved profile that is missing. */
    private static JsonObject profile(StubServer s, String ownerField, String owner, String status) {
        for (JsonElement element : s.list("face_profiles")) {
            JsonObject profile = element.getAsJsonObject();
            if (profile.has(ownerField) && profile.get(ownerField).getAsString().equals(owner)
                    && profile.get("status").getAsString().equals(status)) {
                return profile;
            }
        }
        JsonObject profile = obj("id", s.nextId("face_profiles"), ownerField, owner, "status", status);
        if (status.equals("PENDING")) s.list("face_profiles").add(profile);
        return profile;
    }

    /** The photo's 64-bit average hash as 16 hex digits, or null for a missing, unreadable or one-colour photo. */
    static String signature(byte[] image) {
        try {
            BufferedImage picture = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
            if (picture == null) return null;
            double[] blocks = new double[64];
            int[] counts = new int[64];
            int width = picture.getWidth();
            int height = picture.getHeight();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = picture.getRGB(x, y);
                    int block = (y * 8 / height) * 8 + x * 8 / width;
                    blocks[block] += 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
                    counts[block]++;
                }
            }
            double min = 255, max = 0, mean = 0;
            for (int i = 0; i < 64; i++) {
                blocks[i] /= Math.max(1, counts[i]);
                min = Math.min(min, blocks[i]);
                max = Math.max(max, blocks[i]);
                mean += blocks[i] / 64;
            }
            if (max - min < 8) return null;
            long bits = 0;
            for (int i = 0; i < 64; i++) {
                if (blocks[i] > mean) bits |= 1L << i;
            }
            return String.format("%016x", bits);
        } catch (Exception e) {
            return null;
        }
    }

    /** Today's attendance record of the employee, or null. */
    private static JsonObject today(StubServer s, String employeeNo) {
        for (JsonElement element : s.list("attendance")) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("employee_no").getAsString().equals(employeeNo) && record.get("date").getAsString().equals(now("yyyy-MM-dd"))) {
                return record;
            }
        }
        return null;
    }

    /** Whether the employee has timed in today and not yet out. */
    private static boolean timedIn(StubServer s, JsonObject employee) {
        JsonObject record = today(s, employee.get("employee_no").getAsString());
        return record != null && record.has("time_in") && !record.has("time_out");
    }

    /** The request's latitude/longitude when both are numbers in range and not (0, 0), else null. */
    private static double[] location(StubServer.Request r) {
        try {
            double latitude = Double.parseDouble(r.param("latitude"));
            double longitude = Double.parseDouble(r.param("longitude"));
            boolean valid = Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 && (latitude != 0 || longitude != 0);
            return valid ? new double[]{latitude, longitude} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
