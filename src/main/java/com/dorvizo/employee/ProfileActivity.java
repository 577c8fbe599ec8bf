/*
 * Loads the signed-in employee's profile and shows it as one rendered image. onCreate reads the
 * bearer token from the "employee_app" preferences, builds the API client and starts a single
 * profile request. The callback parses the JSON, and generateProfileImage fills a detached layout
 * with the employee fields and branch list. It then measures that layout at 1200 px wide, draws it
 * into a bitmap and hands the bitmap to the ImageView. The activity owns the pending call and the
 * bitmap, and releases both in onDestroy.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    private ImageView imgEmployeeProfile;

    private MobileApi mobileApi;
    /**
     * Kept so a running request can be cancelled, both when a new load starts and in onDestroy.
     */
    private Call<ResponseBody> profileCall;

    private String token = "";
    /**
     * Owned by this activity: recycled before it is replaced and again in onDestroy.
     */
    private Bitmap generatedProfileBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Order matters: loadProfile needs the ImageView, the token and mobileApi to be set first.
        initializeViews();
        initializeSession();
        initializeApi();
        loadProfile();
    }

    private void initializeViews() {
        imgEmployeeProfile = findViewById(R.id.imgEmployeeProfile);
    }

    private void initializeSession() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Same preferences file and "token" key that QuickLoginActivity writes after an employee
        // quick login; a missing key gives "" and stops loadProfile early.
        token = prefs.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void loadProfile() {
        // A blank or whitespace-only token never reaches the server; the user only sees a toast.
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Session expired.", Toast.LENGTH_LONG).show();
            return;
        }

        // Cancelling the earlier call makes its callback return early through the isCanceled
        // check.
        if (profileCall != null) {
            profileCall.cancel();
        }

        profileCall = mobileApi.getEmployeeProfile("Bearer " + token.trim());

        profileCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Drops results for a cancelled call or a closing activity, so no toast or view
                // work runs after the screen has gone.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    // Error bodies are read too, so for a non-2xx reply the server's "message" can
                    // still be shown.
                    ResponseBody body = response.isSuccessful()
                            ? response.body()
                            : response.errorBody();

                    // string() reads the body once and consumes it; any IO error lands in the
                    // catch below.
                    String responseText = body == null ? "" : body.string();

                    if (responseText.trim().isEmpty()) {
                        Toast.makeText(
                                ProfileActivity.this,
                                "Empty profile response.",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // Throws for text that is not a JSON object, such as an HTML error page, which
                    // is caught and reported as "Unable to load profile.".
                    JSONObject json = new JSONObject(responseText);

                    // Both must hold: a 2xx status and "success": true; a 200 reply with
                    // "success": false still counts as a failure.
                    boolean success = response.isSuccessful()
                            && json.optBoolean("success", false);

                    if (!success) {
                        Toast.makeText(
                                ProfileActivity.this,
                                json.optString("message", "Profile failed."),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    JSONObject employee = json.optJSONObject("employee");

                    if (employee == null) {
                        Toast.makeText(
                                ProfileActivity.this,
                                "Employee profile not found.",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // May be null when the key is missing; buildAttendanceBranches turns that into
                    // a fallback message.
                    JSONArray attendanceBranches = json.optJSONArray("attendance_branches");

                    generateProfileImage(employee, attendanceBranches);

                } catch (Exception e) {
                    // Catches parse and IO errors and also failures thrown while rendering the
                    // image, such as a zero-height bitmap.
                    Toast.makeText(
                            ProfileActivity.this,
                            "Unable to load profile.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors that are not cancellations, while the activity is still alive,
                // are the only cases that show this toast.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                Toast.makeText(
                        ProfileActivity.this,
                        "Unable to connect to the server.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    private void generateProfileImage(
            JSONObject employee,
            JSONArray attendanceBranches
    ) {
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent, so it is never attached to a window and must be measured and
        // laid out by hand before drawing.
        View profileView = inflater.inflate(
                R.layout.layout_employee_profile_image,
                null,
                false
        );

        TextView txtName = profileView.findViewById(R.id.imgTxtProfileName);
        TextView txtEmployeeNo = profileView.findViewById(R.id.imgTxtEmployeeNo);
        TextView txtStatus = profileView.findViewById(R.id.imgTxtEmploymentStatus);
        TextView txtAttendanceBranches = profileView.findViewById(R.id.imgTxtAttendanceBranches);
        TextView txtPersonal = profileView.findViewById(R.id.imgTxtPersonal);
        TextView txtContact = profileView.findViewById(R.id.imgTxtContact);
        TextView txtGovernment = profileView.findViewById(R.id.imgTxtGovernment);
        TextView txtEmployment = profileView.findViewById(R.id.imgTxtEmployment);

        String fullName = buildFullName(employee);

        txtName.setText(fullName);
        txtEmployeeNo.setText(safe(employee.optString("employee_no", "-")));
        txtStatus.setText(safe(employee.optString("employment_status", "-")));
        txtAttendanceBranches.setText(buildAttendanceBranches(attendanceBranches));

        // Each section is built by addRow with one "Label: value\n" line per field; the final trim
        // drops the last newline.
        StringBuilder personal = new StringBuilder();
        addRow(personal, "Gender", employee.optString("gender", "-"));
        addRow(personal, "Birthdate", employee.optString("birthdate", "-"));
        addRow(personal, "Civil Status", employee.optString("civil_status", "-"));
        txtPersonal.setText(personal.toString().trim());

        StringBuilder contact = new StringBuilder();
        addRow(contact, "Contact No.", employee.optString("contact_no", "-"));
        addRow(contact, "Email", employee.optString("email", "-"));
        addRow(contact, "Address", employee.optString("address", "-"));
        txtContact.setText(contact.toString().trim());

        StringBuilder government = new StringBuilder();
        addRow(government, "SSS", employee.optString("sss_no", "-"));
        addRow(government, "PhilHealth", employee.optString("philhealth_no", "-"));
        addRow(government, "Pag-IBIG", employee.optString("pagibig_no", "-"));
        addRow(government, "TIN", employee.optString("tin_no", "-"));
        txtGovernment.setText(government.toString().trim());

        StringBuilder employment = new StringBuilder();
        addRow(employment, "Employment Status", employee.optString("employment_status", "-"));
        // opt returns the raw JSON value (number, boolean or string), so formatYesNo can accept 1,
        // true or "yes".
        addRow(employment, "Face Registered", formatYesNo(employee.opt("face_registered")));
        addRow(employment, "Last Login", employee.optString("last_login_at", "-"));
        txtEmployment.setText(employment.toString().trim());

        // Lay out the detached view at a fixed width and render it into a bitmap
        int imageWidth = 1200;

        // EXACTLY fixes the width at 1200 px, while the UNSPECIFIED height below lets the view
        // grow as tall as its text needs.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                imageWidth,
                View.MeasureSpec.EXACTLY
        );

        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
        );

        // Measuring is required before getMeasuredHeight gives a real value.
        profileView.measure(widthSpec, heightSpec);

        int imageHeight = profileView.getMeasuredHeight();

        // Without layout, the children have no positions and draw() would render nothing.
        profileView.layout(0, 0, imageWidth, imageHeight);

        // Releases any earlier render before a new bitmap is assigned.
        if (generatedProfileBitmap != null && !generatedProfileBitmap.isRecycled()) {
            generatedProfileBitmap.recycle();
        }

        // ARGB_8888 uses 4 bytes per pixel; a measured height of 2000 gives 1200 × 2000 × 4 = 9.6
        // MB. A height of 0 makes createBitmap throw.
        generatedProfileBitmap = Bitmap.createBitmap(
                imageWidth,
                imageHeight,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(generatedProfileBitmap);
        // A new bitmap starts transparent; the white fill gives the image a solid background
        // behind the layout.
        canvas.drawColor(Color.WHITE);
        profileView.draw(canvas);

        imgEmployeeProfile.setImageBitmap(generatedProfileBitmap);
    }

    /**
     * Example: [{"branch_name":"Main"},{"branch_name":"North"}] gives "✓ Main\n✓ North" followed
     * by the blank line and the notice.
     */
    private String buildAttendanceBranches(JSONArray branches) {
        StringBuilder builder = new StringBuilder();

        if (branches == null || branches.length() == 0) {
            return "No attendance branch assigned.";
        }

        // Entries that are not JSON objects are skipped; if every entry is skipped, the builder
        // stays empty and the fallback text is returned.
        for (int i = 0; i < branches.length(); i++) {
            JSONObject branch = branches.optJSONObject(i);

            if (branch == null) {
                continue;
            }

            String branchName = safe(branch.optString("branch_name", "-"));

            builder.append("✓ ").append(branchName);

            // Adds a newline only between entries, judged by array position.
            if (i < branches.length() - 1) {
                builder.append("\n");
            }
        }

        if (builder.length() == 0) {
            return "No attendance branch assigned.";
        }

        // The notice is added only when at least one branch was written.
        builder.append("\n\nTime In / Time Out is allowed only at the branches listed above.");

        return builder.toString();
    }

    /**
     * Example: first "Ana", middle "", last "Cruz", suffix "null" gives "Ana Cruz"; if all four
     * parts are empty, the result is "-".
     */
    private String buildFullName(JSONObject employee) {
        StringBuilder name = new StringBuilder();

        appendNamePart(name, employee.optString("first_name", ""));
        appendNamePart(name, employee.optString("middle_name", ""));
        appendNamePart(name, employee.optString("last_name", ""));
        appendNamePart(name, employee.optString("suffix", ""));

        String result = name.toString().trim();

        return result.isEmpty() ? "-" : result;
    }

    /**
     * A part that safe() reduces to "-" is left out, and a single space goes before every part
     * except the first.
     */
    private void appendNamePart(StringBuilder builder, String value) {
        String safeValue = safe(value);

        if ("-".equals(safeValue)) {
            return;
        }

        if (builder.length() > 0) {
            builder.append(" ");
        }

        builder.append(safeValue);
    }

    /**
     * The value passes through safe(), so a missing or JSON-null field shows as "-".
     */
    private void addRow(StringBuilder builder, String label, String value) {
        builder.append(label)
                .append(": ")
                .append(safe(value))
                .append("\n");
    }

    /**
     * optString returns the text "null" for a JSON null value, so that text, null and blank
     * strings all become "-"; anything else is returned trimmed.
     */
    private String safe(String value) {
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "-";
        }

        return value.trim();
    }

    /**
     * Example: 1 or "1" gives YES, true or "TRUE" gives YES, "Yes" gives YES; 0, false, 2 or a
     * missing key gives NO.
     */
    private String formatYesNo(Object value) {
        if (value == null) {
            return "NO";
        }

        String stringValue = String.valueOf(value);

        if ("1".equals(stringValue)
                || "true".equalsIgnoreCase(stringValue)
                || "yes".equalsIgnoreCase(stringValue)) {
            return "YES";
        }

        return "NO";
    }

    @Override
    protected void onDestroy() {
        // Cancelling means the callback returns early instead of touching a destroyed activity.
        if (profileCall != null) {
            profileCall.cancel();
        }

        // Nulled after recycling so no later code finds a recycled bitmap in the field.
        if (generatedProfileBitmap != null && !generatedProfileBitmap.isRecycled()) {
            generatedProfileBitmap.recycle();
            generatedProfileBitmap = null;
        }

        super.onDestroy();
    }
}
