/*
 * An Android screen where an employee files an overtime request with a date of today or later, a
 * start and end time in 24-hour form, a reason loaded from the server, and a photo of a signed
 * slip from the camera or gallery, all uploaded as one multipart request. onCreate wires the
 * views, reads the saved login token, builds the API, registers the result launchers and starts
 * the reasons request. The reason spinner and submit button stay disabled until that request
 * yields at least one usable reason. reasonNames and reasonIds are parallel lists indexed by
 * spinner position, and selectedReasonId mirrors the chosen entry. Camera and upload temp files
 * live in the cache directory, are tracked in fields, and are deleted on replacement, success or
 * when the screen finishes.
 */
package com.dorvizo.employee;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OvertimeActivity extends AppCompatActivity {

    private EditText etOtDate;
    private EditText etTimeStart;
    private EditText etTimeEnd;
    private Spinner spReason;
    private Button btnSelectOtSlip;
    private Button btnSubmitOt;
    private ImageView imgOtSlipPreview;
    private TextView tvOtSlipSelected;

    private MobileApi mobileApi;
    /**
     * Read once from preferences. An empty value counts as no session and blocks both loading
     * reasons and submitting.
     */
    private String token = "";

    /**
     * Parallel to reasonIds, so spinner position i shows reasonNames[i] and maps to reasonIds[i].
     * Index 0 is always a placeholder with id 0, so a size above 1 means real reasons exist.
     */
    private final ArrayList<String> reasonNames = new ArrayList<>();
    private final ArrayList<Integer> reasonIds = new ArrayList<>();

    /**
     * Zero means no real reason is chosen, and submitOvertime rejects it.
     */
    private int selectedReasonId = 0;

    /**
     * Re-entry guards: while a flag is set, the matching load or submit method returns at once.
     * Callbacks clear the flag unless the call was cancelled or the screen is closing.
     */
    private boolean loadingReasons = false;
    private boolean submittingOvertime = false;

    /**
     * The image that will be uploaded, either a gallery content URI or the same value as
     * cameraImageUri after a successful capture.
     */
    private Uri otSlipUri = null;
    /**
     * Target of the latest camera launch: a FileProvider URI handed to the camera app and its
     * backing cache file. Both are saved across recreation in onSaveInstanceState.
     */
    private Uri cameraImageUri = null;
    private File cameraImageFile = null;
    /**
     * Cache copy of the slip made just before each submit, so the upload reads a plain file rather
     * than a content URI.
     */
    private File tempUploadFile = null;

    private ActivityResultLauncher<Intent> galleryLauncher;
    private ActivityResultLauncher<Uri> cameraLauncher;

    /**
     * Kept so a repeated request can cancel the previous one and onDestroy can cancel both. The
     * callbacks ignore cancelled calls.
     */
    private Call<ResponseBody> reasonsCall;
    private Call<ResponseBody> submitCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overtime);

        // The camera app may outlive this activity, so its output file is restored for the result.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");
            cameraImageFile = (File) savedInstanceState.getSerializable("camera_image_file");
        }

        // Order matters: views must exist before actions and loadReasons touch them, and the token
        // and API must be ready before loadReasons runs. Launchers are registered here because
        // registerForActivityResult must be called before the activity starts.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeActivityLaunchers();
        initializeActions();

        loadReasons();
    }

    private void initializeViews() {
        etOtDate = findViewById(R.id.etOtDate);
        etTimeStart = findViewById(R.id.etTimeStart);
        etTimeEnd = findViewById(R.id.etTimeEnd);
        spReason = findViewById(R.id.spReason);

        btnSelectOtSlip = findViewById(R.id.btnSelectOtSlip);
        btnSubmitOt = findViewById(R.id.btnSubmitOt);

        imgOtSlipPreview = findViewById(R.id.imgOtSlipPreview);
        tvOtSlipSelected = findViewById(R.id.tvOtSlipSelected);
    }

    private void initializeSession() {
        // A missing token yields the empty-string default, which the later checks treat as an
        // expired session.
        SharedPreferences preferences = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = preferences.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeActivityLaunchers() {
        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled or empty pick leaves the previously chosen slip unchanged.
                    if (
                            result.getResultCode() == RESULT_OK
                                    && result.getData() != null
                                    && result.getData().getData() != null
                    ) {
                        Uri selectedUri = result.getData().getData();
                        setSelectedSlip(selectedUri);
                    }
                }
        );

        // TakePicture writes into the URI given at launch and reports only a Boolean. On success
        // that same cameraImageUri becomes the slip; otherwise the empty capture file is removed.
        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                success -> {
                    if (Boolean.TRUE.equals(success) && cameraImageUri != null) {
                        setSelectedSlip(cameraImageUri);
                    } else {
                        cleanupCameraTemp();
                    }
                }
        );
    }

    private void initializeActions() {
        // The fields are not focusable, so no keyboard opens; taps open pickers instead, which
        // produce exactly the formats that submitOvertime validates.
        etOtDate.setFocusable(false);
        etOtDate.setClickable(true);

        etTimeStart.setFocusable(false);
        etTimeStart.setClickable(true);

        etTimeEnd.setFocusable(false);
        etTimeEnd.setClickable(true);

        etOtDate.setOnClickListener(view -> showDatePicker());
        etTimeStart.setOnClickListener(view -> showTimePicker(etTimeStart));
        etTimeEnd.setOnClickListener(view -> showTimePicker(etTimeEnd));

        btnSelectOtSlip.setOnClickListener(view -> showOtSlipSourceDialog());
        imgOtSlipPreview.setOnClickListener(view -> showOtSlipSourceDialog());

        btnSubmitOt.setOnClickListener(view -> submitOvertime());
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {
                    // The picker's month is zero-based, so month index 2 with day 7 becomes
                    // "-03-07" after the year.
                    String dateValue = String.format(
                            Locale.US,
                            "%04d-%02d-%02d",
                            year,
                            month + 1,
                            dayOfMonth
                    );

                    etOtDate.setText(dateValue);
                    etOtDate.setError(null);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // The minimum is midnight at the start of today, so today stays selectable while earlier
        // days are blocked.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minDate.set(Calendar.MILLISECOND, 0);

        datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

        datePickerDialog.show();
    }

    private void showTimePicker(EditText targetField) {
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String currentText = targetField.getText().toString().trim();

        // Reopening a field that already holds HH:MM starts the dialog at that value; otherwise it
        // starts at the current clock time.
        if (currentText.matches("\\d{2}:\\d{2}")) {
            try {
                String[] timeParts = currentText.split(":");
                hour = Integer.parseInt(timeParts[0]);
                minute = Integer.parseInt(timeParts[1]);
            } catch (Exception ignored) {
                // Keep current time if parsing fails.
            }
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this,
                (view, selectedHour, selectedMinute) -> {
                    // Zero-padded output, so hour 9 and minute 5 become "09:05", which matches
                    // isValidTime.
                    String timeValue = String.format(
                            Locale.US,
                            "%02d:%02d",
                            selectedHour,
                            selectedMinute
                    );

                    targetField.setText(timeValue);
                    targetField.setError(null);
                },
                hour,
                minute,
                true
        );

        timePickerDialog.show();
    }

    private void showOtSlipSourceDialog() {
        String[] options = new String[]{
                "Take Photo",
                "Choose from Gallery"
        };

        new AlertDialog.Builder(this)
                .setTitle("Add Signed OT Slip")
                .setItems(options, (dialog, which) -> {
                    // Index 0 is the first option, "Take Photo"; any other index opens the
                    // gallery.
                    if (which == 0) {
                        openCamera();
                    } else {
                        openGallery();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void openCamera() {
        try {
            // Drops the previous capture file first, unless it is the slip currently chosen for
            // upload.
            cleanupCameraTemp();

            cameraImageFile = File.createTempFile(
                    "ot_slip_camera_",
                    ".jpg",
                    getCacheDir()
            );

            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the app. Otherwise this throws, and the toast below is shown.
            cameraImageUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    cameraImageFile
            );

            cameraLauncher.launch(cameraImageUri);
        } catch (Exception error) {
            showToast("Unable to open camera.");
        }
    }

    private void openGallery() {
        // ACTION_PICK over external images, narrowed to image MIME types.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        galleryLauncher.launch(intent);
    }

    private void setSelectedSlip(Uri uri) {
        // A null URI is ignored. Otherwise the preview, the label and the button text switch to
        // the "change" state.
        if (uri == null) {
            return;
        }

        otSlipUri = uri;

        imgOtSlipPreview.setImageURI(uri);
        imgOtSlipPreview.setVisibility(View.VISIBLE);
        tvOtSlipSelected.setVisibility(View.VISIBLE);
        btnSelectOtSlip.setText("CHANGE SIGNED OT SLIP");
    }

    private void loadReasons() {
        if (loadingReasons) {
            return;
        }

        // Without a token no request is made, and submitting stays disabled.
        if (token == null || token.trim().isEmpty()) {
            showToast("Session expired. Please login again.");
            btnSubmitOt.setEnabled(false);
            return;
        }

        loadingReasons = true;

        // Controls stay disabled while loading, and a one-item placeholder list keeps the spinner
        // from showing stale reasons.
        spReason.setEnabled(false);
        btnSubmitOt.setEnabled(false);

        reasonNames.clear();
        reasonIds.clear();

        reasonNames.add("Loading reasons...");
        reasonIds.add(0);

        setReasonAdapter();

        if (reasonsCall != null) {
            reasonsCall.cancel();
        }

        reasonsCall = mobileApi.getEmployeeOvertimeForm("Bearer " + token.trim());

        reasonsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Nothing is touched when the call was cancelled or the screen is closing. A
                // cancelled load therefore leaves loadingReasons set.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                loadingReasons = false;

                try {
                    // The body is read before checking the status because readResponseText already
                    // chooses between the normal and the error body. The 401 check then skips JSON
                    // parsing.
                    String body = readResponseText(response);

                    if (response.code() == 401) {
                        showReasonError("Session expired. Please login again.");
                        return;
                    }

                    if (body == null || body.trim().isEmpty()) {
                        showReasonError("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(body);

                    // A usable reply needs both an HTTP success code and "success": true in the
                    // JSON. The server's "message" is shown when present.
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        showReasonError(json.optString("message", "Unable to load overtime reasons."));
                        return;
                    }

                    parseReasons(json);
                } catch (Exception error) {
                    showReasonError("Unable to read overtime reasons.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                loadingReasons = false;

                showReasonError(
                        "Unable to connect to the server. Check your internet connection."
                );
            }
        });
    }

    /**
     * Rebuilds the list with a "Select reason" placeholder at index 0. Non-object entries, ids of
     * zero or less, and blank or "null" names are skipped. For example, entries (3, "Deadline"),
     * (0, "X") and (5, "null") give ids [0, 3] and names ["Select reason", "Deadline"].
     */
    private void parseReasons(JSONObject json) {
        reasonNames.clear();
        reasonIds.clear();

        reasonNames.add("Select reason");
        reasonIds.add(0);

        JSONArray reasonsArray = json.optJSONArray("reasons");

        if (reasonsArray != null) {
            for (int index = 0; index < reasonsArray.length(); index++) {
                JSONObject reasonObject = reasonsArray.optJSONObject(index);

                if (reasonObject == null) {
                    continue;
                }

                int reasonId = reasonObject.optInt("overtime_reason_id", 0);
                String reasonName = cleanText(reasonObject.optString("reason_name"));

                if (reasonId <= 0 || reasonName.isEmpty()) {
                    continue;
                }

                reasonIds.add(reasonId);
                reasonNames.add(reasonName);
            }
        }

        // Reset because the list was rebuilt; the new adapter starts at the placeholder.
        selectedReasonId = 0;

        // Only the placeholder is left, so no real reason exists and submitting stays disabled.
        if (reasonIds.size() <= 1) {
            reasonNames.clear();
            reasonIds.clear();

            reasonNames.add("No overtime reasons available");
            reasonIds.add(0);

            setReasonAdapter();

            spReason.setEnabled(false);
            btnSubmitOt.setEnabled(false);

            showToast("No overtime reasons are available.");
            return;
        }

        setReasonAdapter();

        spReason.setEnabled(true);
        btnSubmitOt.setEnabled(true);
    }

    /**
     * A new adapter is built each time over the shared reasonNames list, and the listener maps
     * each position back to reasonIds. An out-of-range position falls back to 0.
     */
    private void setReasonAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                reasonNames
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spReason.setAdapter(adapter);

        spReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                if (position >= 0 && position < reasonIds.size()) {
                    selectedReasonId = reasonIds.get(position);
                } else {
                    selectedReasonId = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedReasonId = 0;
            }
        });
    }

    private void submitOvertime() {
        if (submittingOvertime) {
            return;
        }

        // Checks run in order and stop at the first failure, which marks and focuses the offending
        // field or shows a toast.
        String otDate = etOtDate.getText().toString().trim();
        String timeStart = etTimeStart.getText().toString().trim();
        String timeEnd = etTimeEnd.getText().toString().trim();

        if (otDate.isEmpty()) {
            etOtDate.setError("OT date is required");
            etOtDate.requestFocus();
            return;
        }

        if (timeStart.isEmpty()) {
            etTimeStart.setError("Time start is required");
            etTimeStart.requestFocus();
            return;
        }

        if (timeEnd.isEmpty()) {
            etTimeEnd.setError("Time end is required");
            etTimeEnd.requestFocus();
            return;
        }

        if (!isValidTime(timeStart)) {
            etTimeStart.setError("Invalid time format");
            etTimeStart.requestFocus();
            return;
        }

        if (!isValidTime(timeEnd)) {
            etTimeEnd.setError("Invalid time format");
            etTimeEnd.requestFocus();
            return;
        }

        // Only identical strings are rejected here, for example "08:00" and "08:00".
        if (timeStart.equals(timeEnd)) {
            showToast("Time start and time end cannot be the same.");
            return;
        }

        if (selectedReasonId <= 0) {
            showToast("Please select overtime reason.");
            return;
        }

        if (otSlipUri == null) {
            showToast("Please add the signed overtime slip.");
            return;
        }

        if (token == null || token.trim().isEmpty()) {
            showToast("Session expired. Please login again.");
            return;
        }

        try {
            // The previous upload copy is deleted before a fresh one is made from the current
            // slip. A read failure aborts the submit with the form still usable.
            cleanupUploadTemp();
            tempUploadFile = createTempUploadFileFromUri(otSlipUri);
        } catch (Exception error) {
            showToast("Unable to read the selected OT slip.");
            return;
        }

        // Each text field goes as its own text/plain part; the reason id is sent as a decimal
        // string.
        RequestBody otDateBody = RequestBody.create(
                MediaType.parse("text/plain"),
                otDate
        );

        RequestBody timeStartBody = RequestBody.create(
                MediaType.parse("text/plain"),
                timeStart
        );

        RequestBody timeEndBody = RequestBody.create(
                MediaType.parse("text/plain"),
                timeEnd
        );

        RequestBody reasonIdBody = RequestBody.create(
                MediaType.parse("text/plain"),
                String.valueOf(selectedReasonId)
        );

        // The image part is always labelled image/jpeg under the form field "image", with the temp
        // file's name as its file name.
        RequestBody imageRequestBody = RequestBody.create(
                MediaType.parse("image/jpeg"),
                tempUploadFile
        );

        MultipartBody.Part imagePart = MultipartBody.Part.createFormData(
                "image",
                tempUploadFile.getName(),
                imageRequestBody
        );

        // The flag and loading state are set only after every local step has succeeded, so the
        // earlier returns leave the form enabled.
        submittingOvertime = true;
        setSubmitLoading(true);

        if (submitCall != null) {
            submitCall.cancel();
        }

        submitCall = mobileApi.submitEmployeeOvertimeRequest(
                "Bearer " + token.trim(),
                otDateBody,
                timeStartBody,
                timeEndBody,
                reasonIdBody,
                imagePart
        );

        submitCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Same guard as the reasons callbacks: a closing screen or cancelled call changes
                // nothing.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                submittingOvertime = false;
                setSubmitLoading(false);

                try {
                    String body = readResponseText(response);

                    if (response.code() == 401) {
                        showToast("Session expired. Please login again.");
                        return;
                    }

                    if (body == null || body.trim().isEmpty()) {
                        showToast("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(body);
                    // The request counts as successful only with an HTTP success code and
                    // "success": true. The fallback message depends on which outcome applies.
                    boolean success = response.isSuccessful() && json.optBoolean("success", false);
                    String message = json.optString(
                            "message",
                            success ? "Overtime request submitted." : "Unable to submit overtime request."
                    );

                    showToast(message);

                    // On success the upload copy is removed, RESULT_OK goes back to the caller,
                    // and the screen closes. On failure the form stays open, and the copy is
                    // replaced on the next submit or deleted in onDestroy.
                    if (success) {
                        cleanupUploadTemp();
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception error) {
                    showToast("Unable to read overtime response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                submittingOvertime = false;
                setSubmitLoading(false);

                showToast("Unable to connect to the server. Check your internet connection.");
            }
        });
    }

    private File createTempUploadFileFromUri(Uri uri) throws Exception {
        // A content resolver may return null for a URI it can open but has no stream for. That
        // case is reported as a failure here.
        InputStream inputStream = getContentResolver().openInputStream(uri);

        if (inputStream == null) {
            throw new Exception("Unable to open OT slip.");
        }

        File tempFile = null;

        // Both streams are closed on every path, and a partial copy is removed on failure.
        try (InputStream input = inputStream) {
            tempFile = File.createTempFile(
                    "ot_slip_upload_",
                    ".jpg",
                    getCacheDir()
            );

            try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int length;

                // The copy proceeds in 8 KB chunks; read returns -1 at end of stream, which ends
                // the loop.
                while ((length = input.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }

                outputStream.flush();
            }
        } catch (Exception error) {
            if (tempFile != null) {
                tempFile.delete();
            }

            throw error;
        }

        return tempFile;
    }

    private boolean isValidTime(String value) {
        // Requires a two-digit hour from 00 to 23 and minutes from 00 to 59. "23:59" passes, while
        // "24:00" and "7:30" fail.
        return value != null && value.matches("^([01]\\d|2[0-3]):[0-5]\\d$");
    }

    private String readResponseText(Response<ResponseBody> response) throws Exception {
        ResponseBody body;

        // Retrofit puts non-2xx bodies in errorBody, so both paths yield the server's text.
        // ResponseBody.string() reads the whole body and closes it, so each response can be read
        // only once.
        if (response.isSuccessful()) {
            body = response.body();
        } else {
            body = response.errorBody();
        }

        if (body == null) {
            return "";
        }

        return body.string();
    }

    private void setSubmitLoading(boolean loading) {
        // Submit and the spinner come back only when real reasons are loaded, so finishing a
        // submit never re-enables them after a failed reasons load.
        btnSubmitOt.setEnabled(!loading && reasonIds.size() > 1);
        btnSelectOtSlip.setEnabled(!loading);
        spReason.setEnabled(!loading && reasonIds.size() > 1);

        etOtDate.setEnabled(!loading);
        etTimeStart.setEnabled(!loading);
        etTimeEnd.setEnabled(!loading);

        btnSubmitOt.setText(loading ? "SUBMITTING..." : "REQUEST OVERTIME");
    }

    /**
     * Replaces the list with a single placeholder, clears the selection and disables submitting. A
     * blank message falls back to a default.
     */
    private void showReasonError(String message) {
        reasonNames.clear();
        reasonIds.clear();

        reasonNames.add("Unable to load reasons");
        reasonIds.add(0);

        selectedReasonId = 0;

        setReasonAdapter();

        spReason.setEnabled(false);
        btnSubmitOt.setEnabled(false);

        showToast(
                message == null || message.trim().isEmpty()
                        ? "Unable to load overtime reasons."
                        : message.trim()
        );
    }

    private String cleanText(String value) {
        // Null, blank or the text "null" in any letter case all become an empty string, which
        // parseReasons treats as a missing name.
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "";
        }

        return value.trim();
    }

    private void cleanupCameraTemp() {
        // The capture file is deleted only when it is not the slip chosen for upload. When
        // otSlipUri equals cameraImageUri, the file is kept because it still has to be uploaded.
        if (
                cameraImageFile != null
                        && cameraImageFile.exists()
                        && (otSlipUri == null || !cameraImageUri.equals(otSlipUri))
        ) {
            cameraImageFile.delete();
        }

        // Both fields are cleared either way, so a kept file is no longer tracked for deletion
        // here.
        cameraImageFile = null;
        cameraImageUri = null;
    }

    private void cleanupUploadTemp() {
        if (tempUploadFile != null && tempUploadFile.exists()) {
            tempUploadFile.delete();
        }

        tempUploadFile = null;
    }

    private void showToast(String message) {
        // A blank message falls back to "Request failed."
        Toast.makeText(
                this,
                message == null || message.trim().isEmpty() ? "Request failed." : message.trim(),
                Toast.LENGTH_LONG
        ).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the camera target lets a capture result that arrives after recreation still find
        // its file; onCreate restores it.
        outState.putParcelable("camera_image_uri", cameraImageUri);
        outState.putSerializable("camera_image_file", cameraImageFile);
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes any late callback return early instead of touching views of a destroyed
        // screen.
        if (reasonsCall != null) {
            reasonsCall.cancel();
        }

        if (submitCall != null) {
            submitCall.cancel();
        }

        // The upload copy is removed on every destroy, including recreation, because the next
        // submit makes a new one anyway.
        cleanupUploadTemp();

        // A camera capture is kept while the screen is only recreated, and removed once it closes.
        if (isFinishing() && cameraImageFile != null) {
            cameraImageFile.delete();
        }

        super.onDestroy();
    }
}
