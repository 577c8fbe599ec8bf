/*
 * Fetches the employee's employment record from the server using a bearer token read from shared
 * preferences, and shows it as one generated image rather than as separate on-screen views.
 * onCreate binds the views, loads the token and builds the API before it starts the request, so
 * loadEmploymentInfo can rely on all three. A successful JSON reply passes through
 * renderEmploymentInformation and generateImage, which fill an off-screen layout.
 * renderViewToBitmap then measures that layout at a fixed width and paints it into a bitmap for
 * the ImageView. txtMessage carries the loading and error text, and onDestroy releases the single
 * in-flight call and the bitmap.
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

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmploymentInformationActivity extends AppCompatActivity {

    private ImageView imgEmploymentInformation;
    private TextView txtMessage;

    private MobileApi mobileApi;
    /**
     * Starts empty, so if the token is never loaded, loadEmploymentInfo reports an expired session
     * instead of calling the server.
     */
    private String token = "";

    /**
     * Only one request is kept: a new load cancels the previous one, and onDestroy cancels it so
     * late callbacks do nothing.
     */
    private Call<ResponseBody> employmentCall;
    /**
     * Held so the previous bitmap can be recycled before a replacement is created, and again when
     * the screen is destroyed.
     */
    private Bitmap generatedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employment_information);

        // Order matters: showError needs txtMessage bound, and loadEmploymentInfo needs both token
        // and mobileApi set.
        initializeViews();
        initializeSession();
        initializeApi();
        loadEmploymentInfo();
    }

    private void initializeViews() {
        imgEmploymentInformation = findViewById(R.id.imgEmploymentInformation);
        txtMessage = findViewById(R.id.txtMessage);
    }

    private void initializeSession() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // A missing key yields "", which loadEmploymentInfo turns into "Session expired." without
        // a network call.
        token = prefs.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void loadEmploymentInfo() {
        if (token == null || token.trim().isEmpty()) {
            showError("Session expired.");
            return;
        }

        // The cancelled call's callbacks see isCanceled() and return, so a stale reply cannot
        // overwrite the newer request's result.
        if (employmentCall != null) {
            employmentCall.cancel();
        }

        // Clears the old image, so the ImageView no longer holds the bitmap that
        // renderViewToBitmap later recycles.
        imgEmploymentInformation.setImageDrawable(null);
        showLoading();

        employmentCall = mobileApi.getEmployeeEmploymentInformation("Bearer " + token.trim());

        employmentCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Ignores replies once the call was cancelled or the activity is closing, because
                // its views and bitmap may already be released.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    String rawResponse = "";

                    // Error responses are read too, because the server's error body can carry a
                    // JSON message worth showing.
                    if (response.isSuccessful()) {
                        rawResponse = response.body() == null ? "" : response.body().string();
                    } else {
                        rawResponse = response.errorBody() == null ? "" : response.errorBody().string();
                    }

                    if (rawResponse.trim().isEmpty()) {
                        showError("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(rawResponse);

                    // An HTTP success still fails unless the body has "success": true; for
                    // example, {"success":false,"message":"No record"} shows "No record".
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        showError(json.optString("message", "Unable to load employment information."));
                        return;
                    }

                    renderEmploymentInformation(json);

                } catch (Exception e) {
                    showError("Unable to read employment information.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                showError("Unable to connect to the server.");
            }
        });
    }

    private void renderEmploymentInformation(JSONObject json) {
        JSONObject profile = json.optJSONObject("profile");
        JSONObject employment = json.optJSONObject("employment");
        JSONObject work = json.optJSONObject("work");
        JSONObject government = json.optJSONObject("government");

        // Missing sections become empty objects, so every optString below returns "" and shows "-"
        // instead of failing on null.
        if (profile == null) profile = new JSONObject();
        if (employment == null) employment = new JSONObject();
        if (work == null) work = new JSONObject();
        if (government == null) government = new JSONObject();

        generateImage(
                profile,
                employment,
                work,
                government,
                json.optString("last_updated", "")
        );
    }

    private void generateImage(
            JSONObject profile,
            JSONObject employment,
            JSONObject work,
            JSONObject government,
            String lastUpdated
    ) {
        // Inflated with no parent, so it is never attached to the screen, and its size comes only
        // from the measure specs in renderViewToBitmap.
        View view = LayoutInflater.from(this).inflate(
                R.layout.layout_employment_information_image,
                null
        );

        TextView txtName = view.findViewById(R.id.imgEmploymentName);
        TextView txtEmployeeNo = view.findViewById(R.id.imgEmploymentEmployeeNo);
        TextView txtStatus = view.findViewById(R.id.imgEmploymentStatus);
        TextView txtType = view.findViewById(R.id.imgEmploymentType);
        TextView txtEmploymentDetails = view.findViewById(R.id.imgEmploymentDetails);
        TextView txtServiceDetails = view.findViewById(R.id.imgServiceDetails);
        TextView txtWorkDetails = view.findViewById(R.id.imgWorkDetails);
        TextView txtGovernmentDetails = view.findViewById(R.id.imgGovernmentDetails);
        TextView txtLastUpdated = view.findViewById(R.id.imgEmploymentLastUpdated);

        // optString gives "" for a missing key and "null" for JSON null; value() maps both, and
        // blanks, to "-".
        txtName.setText(value(profile.optString("full_name")));
        txtEmployeeNo.setText(value(profile.optString("employee_no")));
        txtStatus.setText(value(profile.optString("employment_status")));
        txtType.setText(value(profile.optString("employee_type")));

        txtEmploymentDetails.setText(
                "Company: " + value(employment.optString("company_name")) + "\n" +
                        "Branch: " + value(employment.optString("branch_name")) + "\n" +
                        "Department: " + value(employment.optString("department_name")) + "\n" +
                        "Position: " + value(employment.optString("position_name"))
        );

        txtServiceDetails.setText(
                "Date Hired: " + value(employment.optString("date_hired")) + "\n" +
                        "Regularized Date: " + value(employment.optString("regularized_date")) + "\n" +
                        "Years of Service: " + value(employment.optString("years_of_service"))
        );

        txtWorkDetails.setText(
                "Shift: " + value(work.optString("shift_name")) + "\n" +
                        "Rest Day: " + value(work.optString("rest_day")) + "\n" +
                        "Payroll Type: " + value(work.optString("payroll_type")) + "\n" +
                        "Salary Type: " + value(work.optString("salary_type"))
        );

        txtGovernmentDetails.setText(
                "SSS: " + value(government.optString("sss_no")) + "\n" +
                        "PhilHealth: " + value(government.optString("philhealth_no")) + "\n" +
                        "Pag-IBIG: " + value(government.optString("pagibig_no")) + "\n" +
                        "TIN: " + value(government.optString("tin_no"))
        );

        txtLastUpdated.setText("Last Updated: " + value(lastUpdated));

        renderViewToBitmap(view);
    }

    private void renderViewToBitmap(View view) {
        // Fixed pixel width, independent of the device screen, so every image has the same width.
        int imageWidth = 1200;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                imageWidth,
                View.MeasureSpec.EXACTLY
        );

        // UNSPECIFIED lets the layout take whatever height its text needs, so longer details
        // produce a taller bitmap.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
        );

        view.measure(widthSpec, heightSpec);

        int imageHeight = view.getMeasuredHeight();

        // Bitmap.createBitmap throws for a zero or negative height, so a layout that measures as
        // empty ends here with an error instead.
        if (imageHeight <= 0) {
            showError("Unable to generate employment information.");
            return;
        }

        // Without a layout pass the children have no positions, and draw would render nothing
        // useful.
        view.layout(0, 0, imageWidth, imageHeight);

        // Recycling the previous bitmap here is possible because loadEmploymentInfo already
        // removed it from the ImageView.
        if (generatedBitmap != null && !generatedBitmap.isRecycled()) {
            generatedBitmap.recycle();
        }

        // ARGB_8888 uses four bytes per pixel, so a 1200×2000 image takes about 9.6 MB.
        generatedBitmap = Bitmap.createBitmap(
                imageWidth,
                imageHeight,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(generatedBitmap);
        // A new bitmap starts fully transparent; white gives the text an opaque backdrop wherever
        // the layout paints no background.
        canvas.drawColor(Color.WHITE);

        view.draw(canvas);

        imgEmploymentInformation.setImageBitmap(generatedBitmap);
        // Clears the loading text once the image is in place.
        txtMessage.setText("");
    }

    private void showLoading() {
        txtMessage.setTextColor(Color.parseColor("#64748B"));
        txtMessage.setText("Loading employment information...");
    }

    private void showError(String message) {
        txtMessage.setTextColor(Color.parseColor("#DC2626"));
        // A null or blank message, such as a server "message": "", falls back to the generic text.
        txtMessage.setText(
                message == null || message.trim().isEmpty()
                        ? "Unable to load employment information."
                        : message.trim()
        );
    }

    private String value(String value) {
        // The literal "null" is matched because optString renders a JSON null as that text.
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "-";
        }

        return value.trim();
    }

    @Override
    protected void onDestroy() {
        if (employmentCall != null) {
            employmentCall.cancel();
        }

        // Nulling the field after recycling prevents the recycled bitmap from being reused later.
        if (generatedBitmap != null && !generatedBitmap.isRecycled()) {
            generatedBitmap.recycle();
            generatedBitmap = null;
        }

        super.onDestroy();
    }
}
