/*
 * Collects what is needed to close a repair ticket (a written resolution, a GPS fix and a proof
 * photo) and uploads it as one multipart request. onCreate reads the session token from shared
 * preferences and the ticket details from the launching intent, and closes the screen when either
 * the token or the ticket id is blank. It then wires views, result launchers and the resolution
 * spinner, and asks for a location straight away. The photo comes from the camera, which writes
 * into a cache file through a FileProvider URI, or from the gallery, whose image is copied into
 * the same cache folder. The submitting flag blocks user actions while the upload runs, and the
 * proof file and coordinates are kept across recreation through the saved instance state.
 */
package com.dorvizo.employee;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TechnicianRepairCompleteActivity extends AppCompatActivity {

    private ImageView btnBack;
    private ImageView imgProof;

    private TextView txtCustomer;
    private TextView txtAddress;
    private TextView txtConcern;
    private TextView txtStartedAt;
    private TextView txtLatitude;
    private TextView txtLongitude;

    private Spinner spResolution;
    private EditText edtReport;

    private Button btnTakePhoto;
    private Button btnGetLocation;
    private Button btnCompleteRepair;

    /**
     * Created in onCreate only after the token and ticket checks pass, so every method that uses
     * it runs on a screen that has both.
     */
    private MobileApi mobileApi;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Holds the latest upload so that a new submit or onDestroy can cancel it; canHandle then
     * ignores any callback that belongs to a cancelled call.
     */
    private Call<ResponseBody> completeRepairCall;

    /**
     * All four launchers are registered in onCreate through setupResultLaunchers, because
     * registerForActivityResult must be called before the activity is started.
     */
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<String> galleryLauncher;

    /**
     * An empty token means no employee session and closes the screen in onCreate.
     */
    private String token = "";
    private String ticketId = "";
    private String customer = "";
    private String address = "";
    private String concern = "";
    private String startedAt = "";

    /**
     * A value of exactly 0 means "not captured" for both the display and the submit check, so a
     * real fix on the equator or the prime meridian is treated as missing.
     */
    private double latitude = 0;
    private double longitude = 0;

    /**
     * The file that is uploaded; proofUri is only the address handed to the camera and is not read
     * by the upload.
     */
    private File proofFile;
    private Uri proofUri;
    // The proof from before a camera capture, put back if the capture is abandoned.
    private File replacedProofFile;

    /**
     * Set only through setSubmitting; while true, the back button, photo, location and submit
     * actions all return early.
     */
    private boolean submitting = false;

    /**
     * Feeds the spinner and also tells the report listener whether the report text is still an
     * auto-filled choice.
     */
    private final String[] resolutions = {
            "Restored internet connection",
            "Restarted / reconfigured router",
            "Replaced router power adapter",
            "Replaced damaged LAN cable",
            "Replaced damaged fiber cable",
            "Replaced fiber connector",
            "Adjusted NAP port",
            "Adjusted ONU / Modem settings",
            "Customer device issue",
            "No issue found",
            "Others"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technician_repair_complete);

        // Both run before the checks below, which rely on the fields they fill.
        loadSession();
        readRepairData();

        if (token.trim().isEmpty()) {
            toast("Employee session expired.");
            finish();
            return;
        }

        if (ticketId.trim().isEmpty()) {
            toast("Ticket ID is missing.");
            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        bindViews();
        setupResultLaunchers();
        setupResolutionSpinner();
        displayRepairData();
        // A screen recreated by rotation, or while the camera app was in front, takes back its
        // proof photo and fix.
        if (savedInstanceState != null) {
            proofFile = (File) savedInstanceState.getSerializable("proof_photo");
            replacedProofFile = (File) savedInstanceState.getSerializable("replaced_proof");
            latitude = savedInstanceState.getDouble("latitude");
            longitude = savedInstanceState.getDouble("longitude");
            // Needed again because displayRepairData ran before the saved coordinates were put
            // back.
            updateLocationDisplay();
            showProofPreview();
        }
        setupClicks();

        // Without location permission this only starts the permission request; the grant callback
        // then calls it again.
        getCurrentLocation();
    }

    private void loadSession() {
        // A missing token yields "", which triggers the expired-session exit in onCreate.
        SharedPreferences pref = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = pref.getString("token", "");
    }

    private void readRepairData() {
        Intent intent = getIntent();

        // With no intent every field stays "", so the ticket id check in onCreate closes the
        // screen.
        if (intent == null) return;

        // safeText turns null extras into "" and trims the rest, so the empty checks below need no
        // null handling.
        ticketId = safeText(intent.getStringExtra("ticket_id"));
        customer = safeText(intent.getStringExtra("customer"));
        address = safeText(intent.getStringExtra("address"));
        concern = safeText(intent.getStringExtra("concern"));
        startedAt = safeText(intent.getStringExtra("started_at"));
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        imgProof = findViewById(R.id.imgProof);

        txtCustomer = findViewById(R.id.txtCustomer);
        txtAddress = findViewById(R.id.txtAddress);
        txtConcern = findViewById(R.id.txtConcern);
        txtStartedAt = findViewById(R.id.txtStartedAt);
        txtLatitude = findViewById(R.id.txtLatitude);
        txtLongitude = findViewById(R.id.txtLongitude);

        spResolution = findViewById(R.id.spResolution);
        edtReport = findViewById(R.id.edtReport);

        btnTakePhoto = findViewById(R.id.btnTakePhoto);
        btnGetLocation = findViewById(R.id.btnGetLocation);
        btnCompleteRepair = findViewById(R.id.btnCompleteRepair);
    }

    private void displayRepairData() {
        // Empty values show placeholders; the labels are display only and never sent.
        txtCustomer.setText(customer.isEmpty() ? "Customer" : customer);
        txtAddress.setText(address.isEmpty() ? "-" : address);
        txtConcern.setText("Concern: " + (concern.isEmpty() ? "-" : concern));
        txtStartedAt.setText("Started: " + (startedAt.isEmpty() ? "-" : startedAt));
        updateLocationDisplay();
    }

    private void setupResolutionSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                resolutions
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spResolution.setAdapter(adapter);

        // Prefill the report with the chosen resolution only while the user has not typed one
        spResolution.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Only fills a report that is empty or still holds a resolution filled in here, so
                // text the user typed is never overwritten by changing the selection.
                String report = edtReport.getText().toString().trim();
                // Example: if the report still holds "Replaced fiber connector" and "No issue
                // found" is picked, the report becomes "No issue found"; if it reads "Replaced
                // fiber connector, cleaned port", that text is not in the list and is kept.
                if (report.isEmpty() || Arrays.asList(resolutions).contains(report)) {
                    edtReport.setText(resolutions[position]);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    private void setupResultLaunchers() {
        cameraPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) {
                        // A grant goes straight to the capture step, since the permission check in
                        // openCamera has just been answered.
                        openCameraAfterPermission();
                    } else {
                        toast("Camera permission is required.");
                    }
                }
        );

        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) {
                        // A grant repeats the location request that was waiting on it.
                        getCurrentLocation();
                    } else {
                        toast("Location permission is required.");
                    }
                }
        );

        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The result code alone is not enough; the target file must also exist and
                    // hold bytes before it counts as the new proof.
                    if (result.getResultCode() == RESULT_OK
                            && proofFile != null
                            && proofFile.exists()
                            && proofFile.length() > 0) {
                        showProofPreview();
                    } else {
                        // Puts back the proof from before the capture, so a cancelled capture
                        // keeps the earlier photo.
                        clearInvalidPhoto();
                    }
                }
        );

        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // A null URI means the picker was closed without a choice, and the current
                    // proof stays as it is.
                    if (uri == null) {
                        return;
                    }

                    saveGalleryPhoto(uri);
                }
        );
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> {
            // Leaving is blocked while an upload is running.
            if (!submitting) finish();
        });

        btnTakePhoto.setOnClickListener(v -> showPhotoSourceDialog());

        btnGetLocation.setOnClickListener(v -> getCurrentLocation());

        btnCompleteRepair.setOnClickListener(v -> validateAndSubmit());
    }

    private void showPhotoSourceDialog() {
        if (submitting) return;

        String[] choices = {
                "Take Photo",
                "Choose from Gallery"
        };

        new AlertDialog.Builder(this)
                .setTitle("Repair Proof Photo")
                .setItems(choices, (dialog, which) -> {
                    // which is the index into choices: 0 opens the camera, 1 opens the gallery.
                    if (which == 0) {
                        openCamera();
                    } else if (which == 1) {
                        openGallery();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void openGallery() {
        if (submitting) return;

        // The MIME filter limits the picker to images.
        galleryLauncher.launch("image/*");
    }

    // Copies the picked image into the app cache so it can be uploaded as a file
    private void saveGalleryPhoto(Uri sourceUri) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // The same cache folder the camera path uses, so both kinds of proof live in one
            // place.
            File folder = new File(getCacheDir(), "repair_photos");

            if (!folder.exists() && !folder.mkdirs()) {
                throw new IOException("Unable to create photo folder.");
            }

            // The timestamp gives each copy its own name, so a new pick never overwrites the file
            // still being shown.
            File newProofFile = new File(
                    folder,
                    "repair_gallery_" + System.currentTimeMillis() + ".jpg"
            );

            inputStream = getContentResolver().openInputStream(sourceUri);

            if (inputStream == null) {
                throw new IOException("Unable to read selected photo.");
            }

            outputStream = new FileOutputStream(newProofFile);

            byte[] buffer = new byte[8192];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();

            // A zero-length copy is rejected before the old proof is touched.
            if (!newProofFile.exists() || newProofFile.length() == 0) {
                throw new IOException("Selected photo is empty.");
            }

            // The old proof is deleted only after the new copy has been checked, so any failure
            // above leaves the previous photo in place.
            deleteOldPhoto(proofFile);

            proofFile = newProofFile;
            // A plain file URI here, unlike the FileProvider URI used for the camera, since the
            // file stays inside this app.
            proofUri = Uri.fromFile(proofFile);

            showProofPreview();

        } catch (Exception e) {
            toast("Unable to load photo: " + safeMessage(e));
        } finally {
            // Both streams are closed whatever happened, and errors on close are ignored so they
            // don't hide the earlier toast.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void showProofPreview() {
        if (proofFile == null || !proofFile.exists() || proofFile.length() == 0) {
            return;
        }

        // Clearing first makes the view decode the file again even when the new path equals the
        // one already shown, because ImageView skips a URI equal to its current one.
        imgProof.setImageURI(null);
        imgProof.setImageURI(Uri.fromFile(proofFile));
        // The label tells the user that a proof is already set and another pick replaces it.
        btnTakePhoto.setText("Change Proof Photo");
    }

    private void deleteOldPhoto(File file) {
        if (file != null && file.exists()) {
            // The result of delete is ignored; a file that can't be deleted only stays in the
            // cache.
            file.delete();
        }
    }

    private void openCamera() {
        if (submitting) return;

        // Without camera permission the request is launched and the capture resumes from its
        // callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return;
        }

        openCameraAfterPermission();
    }

    private void openCameraAfterPermission() {
        try {
            File folder = new File(getCacheDir(), "repair_photos");

            if (!folder.exists() && !folder.mkdirs()) {
                throw new Exception("Unable to create photo folder.");
            }

            // proofFile points at the target before the camera writes to it. The camera result
            // then checks that it is non-empty, and clearInvalidPhoto removes the empty file and
            // puts back the earlier proof when the capture is abandoned.
            replacedProofFile = proofFile;
            // proofFile is switched to the new target before launching, so the result callback can
            // check that very file.
            proofFile = new File(folder, "repair_" + System.currentTimeMillis() + ".jpg");

            // The authority is the package name plus ".provider"; if no FileProvider matches it,
            // getUriForFile throws, and the catch below puts back the earlier proof.
            proofUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    proofFile
            );

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, proofUri);
            // These flags let the camera app write the photo through the content URI it is given.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (intent.resolveActivity(getPackageManager()) == null) {
                // Nothing can fill the target, so the earlier proof becomes current again.
                clearInvalidPhoto();
                toast("No camera application found.");
                return;
            }

            cameraLauncher.launch(intent);

        } catch (Exception e) {
            clearInvalidPhoto();
            toast("Camera error: " + safeMessage(e));
        }
    }

    /**
     * Deletes the file only when it is empty. A non-empty file stays on disk but is no longer
     * referenced as the proof; the proof from before the capture, if any, is the proof again.
     */
    private void clearInvalidPhoto() {
        // Only an empty file is removed, because a camera that wrote part of a photo may still
        // leave bytes behind.
        if (proofFile != null && proofFile.exists() && proofFile.length() == 0) {
            proofFile.delete();
        }

        proofFile = replacedProofFile;
        // Cleared because a restored gallery or camera URI would no longer match proofFile.
        proofUri = null;
        // Shows it again for a screen recreated while the camera app was in front.
        showProofPreview();
    }

    private void getCurrentLocation() {
        if (submitting) return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The grant callback calls this method again once the permission is given.
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }

        // Disabled while the request runs, so taps can't stack location requests.
        btnGetLocation.setEnabled(false);
        btnGetLocation.setText("Getting Location...");

        // getLastLocation returns the last known fix, which can be null when the device has no
        // recent one.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    restoreLocationButton();

                    if (location == null) {
                        toast("GPS not ready. Turn on location, then try again.");
                        return;
                    }

                    // The new fix replaces any earlier one; nothing is averaged or compared.
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    updateLocationDisplay();
                })
                .addOnFailureListener(e -> {
                    restoreLocationButton();
                    toast("Location error: " + safeMessage(e));
                });
    }

    private void restoreLocationButton() {
        btnGetLocation.setEnabled(true);
        btnGetLocation.setText("Get Current Location");
    }

    private void updateLocationDisplay() {
        // Example: a latitude of 14.5995 shows "Latitude : 14.5995", while 0 shows "Latitude : Not
        // captured".
        txtLatitude.setText(latitude == 0 ? "Latitude : Not captured" : "Latitude : " + latitude);
        txtLongitude.setText(longitude == 0 ? "Longitude : Not captured" : "Longitude : " + longitude);
    }

    private void validateAndSubmit() {
        if (submitting) return;

        String reportText = edtReport.getText().toString().trim();

        if (ticketId.trim().isEmpty()) {
            toast("Ticket ID is missing.");
            return;
        }

        // The report is checked first, and the focus moves to it, because only it can be fixed on
        // this field.
        if (reportText.isEmpty()) {
            edtReport.setError("Resolution report is required.");
            edtReport.requestFocus();
            return;
        }

        // Both coordinates must be non-zero, in line with the "not captured" rule.
        if (latitude == 0 || longitude == 0) {
            toast("Please get the GPS location first.");
            return;
        }

        // A deleted or emptied cache file fails here even when proofFile still names it.
        if (proofFile == null || !proofFile.exists() || proofFile.length() == 0) {
            toast("Proof photo is required.");
            return;
        }

        // The upload starts only from the Submit button of this dialog, with the report text taken
        // when it opened.
        new AlertDialog.Builder(this)
                .setTitle("Complete Repair")
                .setMessage(
                        "Customer: " + (customer.isEmpty() ? "Customer" : customer)
                                + "\nResolution: " + reportText
                                + "\n\nSubmit and complete this repair?"
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Submit", (dialog, which) -> submitRepair(reportText))
                .show();
    }

    private void submitRepair(String reportText) {
        // Locks the screen before the request is built, so no input can change during the upload.
        setSubmitting(true);

        RequestBody resolutionBody = textBody(reportText);
        // String.valueOf gives the plain decimal form, e.g. 14.5995 becomes "14.5995".
        RequestBody latBody = textBody(String.valueOf(latitude));
        RequestBody lngBody = textBody(String.valueOf(longitude));
        // The part is sent under the form field name proof_photo.
        MultipartBody.Part proofPart = filePart("proof_photo", proofFile);

        // Any earlier call is cancelled, so only the newest call's callbacks pass canHandle.
        cancelCall(completeRepairCall);

        completeRepairCall = mobileApi.completeTechnicianRepair(
                bearerToken(),
                ticketId,
                resolutionBody,
                latBody,
                lngBody,
                proofPart
        );

        completeRepairCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Drops callbacks for a cancelled call or a closing screen, whose views must not
                // be touched.
                if (!canHandle(call)) return;

                setSubmitting(false);

                try {
                    // For an error status, the error body is read so the server's own message can
                    // be shown.
                    String responseText = getResponseText(response);
                    JSONObject json = new JSONObject(responseText);

                    // A 401 ends the screen, but only after the body parsed as JSON above.
                    if (response.code() == 401) {
                        toast("Session expired. Please login again.");
                        finish();
                        return;
                    }

                    // A missing success flag counts as failure.
                    if (!json.optBoolean("success", false)) {
                        toast(json.optString("message", "Unable to complete repair."));
                        return;
                    }

                    String message = json.optString("message", "Repair completed successfully.");

                    // Not cancellable, so the user must press OK, which sets RESULT_OK for the
                    // calling screen before closing.
                    new AlertDialog.Builder(TechnicianRepairCompleteActivity.this)
                            .setTitle("Repair Completed")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialog, which) -> {
                                setResult(RESULT_OK);
                                finish();
                            })
                            .show();

                } catch (Exception e) {
                    toast("Invalid repair response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure unlocks the screen so the same data can be submitted again.
                if (!canHandle(call)) return;

                setSubmitting(false);
                toast("Submit error: " + safeMessage(t));
            }
        });
    }

    private RequestBody textBody(String value) {
        // A null value is sent as an empty text part rather than failing.
        return RequestBody.create(
                MediaType.parse("text/plain"),
                value == null ? "" : value
        );
    }

    private MultipartBody.Part filePart(String fieldName, File file) {
        // The file is sent as image/jpeg under its cache file name, whichever source it came from.
        RequestBody requestFile = RequestBody.create(
                MediaType.parse("image/jpeg"),
                file
        );

        return MultipartBody.Part.createFormData(
                fieldName,
                file.getName(),
                requestFile
        );
    }

    private String bearerToken() {
        // An empty token gives "Bearer ", but onCreate never lets the screen run with one.
        return "Bearer " + token;
    }

    /**
     * Tries the success body, then the error body, and then a built-in failure JSON, so the caller
     * always gets text in the same format.
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        // Parses to success=false, so the caller shows "Empty server response".
        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private boolean canHandle(Call<ResponseBody> call) {
        // Also false while the activity is finishing or destroyed, so a late reply never touches
        // dead views.
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        // Safe to call on null or on a call that is already cancelled, as both onDestroy and
        // submitRepair do.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private void setSubmitting(boolean value) {
        // One switch for the flag and every control, so the guards and the enabled states never
        // disagree.
        submitting = value;

        btnBack.setEnabled(!value);
        btnTakePhoto.setEnabled(!value);
        btnGetLocation.setEnabled(!value);
        btnCompleteRepair.setEnabled(!value);
        spResolution.setEnabled(!value);
        edtReport.setEnabled(!value);

        // Dimmed with a progress label while submitting, and restored to full opacity and the
        // normal label afterwards.
        btnCompleteRepair.setAlpha(value ? 0.6f : 1.0f);
        btnCompleteRepair.setText(value ? "Submitting..." : "COMPLETE REPAIR");
    }

    private String safeText(String value) {
        // Example: null becomes "" and "  Juan St.  " becomes "Juan St.".
        return value == null ? "" : value.trim();
    }

    private String safeMessage(Throwable t) {
        // A null throwable, or a null or blank message, shows "Unknown error" instead of an empty
        // toast.
        if (t == null || t.getMessage() == null || t.getMessage().trim().isEmpty()) {
            return "Unknown error";
        }

        return t.getMessage();
    }

    private void toast(String message) {
        // The long duration keeps error messages on screen long enough to read.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back from the restore bundle.
        outState.putSerializable("proof_photo", proofFile);
        outState.putSerializable("replaced_proof", replacedProofFile);
        outState.putDouble("latitude", latitude);
        outState.putDouble("longitude", longitude);
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy keeps a finished upload from calling back into the
        // closing screen.
        cancelCall(completeRepairCall);
        super.onDestroy();
    }
}
