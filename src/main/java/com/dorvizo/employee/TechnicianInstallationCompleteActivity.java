/*
 * Collects the proof of a finished customer installation (a router photo, a NAP box photo, a GPS
 * fix and four typed fields) and posts it as one multipart request for the customer. onCreate
 * reads the saved session and the launching intent, and closes the screen when the token or
 * customer id is blank. Otherwise it wires views and result launchers, restores saved state and
 * asks for a location. Camera photos are written by the camera app into a cache file the slot
 * already points at, while gallery photos are copied into a new cache file; currentPhotoType tells
 * the dialog, permission and result callbacks which slot a pending pick belongs to.
 * validateAndSubmit checks every required piece and asks for confirmation, then submitComplete
 * sends it, and the submitting flag locks the inputs until a response or failure arrives.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TechnicianInstallationCompleteActivity extends AppCompatActivity {

    /**
     * Slot codes held in currentPhotoType. TYPE_NONE means no pick is pending, and both the camera
     * and gallery paths refuse to write a file unless the value is one of the other two.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_ROUTER = 1;
    private static final int TYPE_NAP = 2;

    private MobileApi mobileApi;
    private FusedLocationProviderClient fusedLocationClient;

    private String token = "";
    /**
     * Used when the preferences hold no employee_id; it is then sent as-is in the employee_id
     * field.
     */
    private String employeeId = "0";
    private String customerId = "";
    private String customerName = "";
    private String customerAddress = "";
    private String startedAt = "";

    private ImageView btnBack;
    private ImageView imgRouterPreview;
    private ImageView imgNapPreview;

    private TextView txtCustomer;
    private TextView txtAddress;
    private TextView txtStartedAt;
    private TextView txtCompletedAt;
    private TextView txtLatitude;
    private TextView txtLongitude;

    private EditText edtNap;
    private EditText edtLcp;
    private EditText edtPort;
    private EditText edtInstalledWith;

    private Button btnRouterPhoto;
    private Button btnNapPhoto;
    private Button btnGetLocation;
    private Button btnComplete;

    /**
     * All four launchers are registered from onCreate through setupResultLaunchers, since
     * registerForActivityResult throws once the activity has passed its started state.
     */
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<String> galleryLauncher;

    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT; set back to null whenever a pick ends.
     */
    private Uri currentPhotoUri;
    private int currentPhotoType = TYPE_NONE;

    /**
     * Cache files under install_photos. A slot counts as filled only when its file exists and has
     * a nonzero length, which is what validateAndSubmit checks.
     */
    private File routerPhotoFile;
    private File napPhotoFile;
    // The slot's photo from before a camera capture, put back if the capture is cancelled.
    private File replacedPhotoFile;

    /**
     * Zero doubles as "no fix yet": updateLocationDisplay prints a dash, and validateAndSubmit
     * refuses to submit while either coordinate is exactly 0.
     */
    private double latitude = 0;
    private double longitude = 0;

    /**
     * Changed only through setSubmitting. While it is true, back, the photo dialog, camera,
     * gallery, location and submit all return early.
     */
    private boolean submitting = false;

    /**
     * The upload in flight, kept so a new submit or onDestroy can cancel it.
     */
    private Call<ResponseBody> completeCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technician_installation_complete);

        // Both reads come before the two checks below, because those checks test the values these
        // calls load.
        loadSession();
        readInstallationData();

        if (token.trim().isEmpty()) {
            toast("Employee session expired.");
            finish();
            return;
        }

        if (customerId.trim().isEmpty()) {
            toast("Customer ID is missing.");
            finish();
            return;
        }

        // Built only after the two early exits, so a screen that closes at once never creates the
        // API client or location client.
        mobileApi = ApiClient.getClient().create(MobileApi.class);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        bindViews();
        setupResultLaunchers();
        // This shows empty coordinates first; restoreState then redraws them from the saved fix
        // when there is one.
        displayInstallationData();
        // A screen recreated by rotation, or while the camera app was in front, takes back its
        // photos, the pending pick and the fix.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        setupClicks();

        // Every opening of the screen asks for a fix. Without the permission this only launches
        // the request, and a grant calls back into getCurrentLocation.
        getCurrentLocation();
    }

    private void loadSession() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);

        token = prefs.getString("token", "");

        // Read through getAll instead of a typed getter, so a value stored as an int, long or
        // string all become text without a ClassCastException; a stored int 42 becomes "42".
        Object employeeValue = prefs.getAll().get("employee_id");
        employeeId = employeeValue == null ? "0" : String.valueOf(employeeValue);
    }

    private void readInstallationData() {
        Intent intent = getIntent();

        // A null intent leaves all four fields as "", so onCreate then closes with "Customer ID is
        // missing."
        if (intent == null) {
            return;
        }

        customerId = safeText(intent.getStringExtra("customer_id"));
        customerName = safeText(intent.getStringExtra("customer_name"));
        customerAddress = safeText(intent.getStringExtra("customer_address"));
        startedAt = safeText(intent.getStringExtra("started_at"));
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);

        imgRouterPreview = findViewById(R.id.imgRouterPreview);
        imgNapPreview = findViewById(R.id.imgNapPreview);

        txtCustomer = findViewById(R.id.txtCustomer);
        txtAddress = findViewById(R.id.txtAddress);
        txtStartedAt = findViewById(R.id.txtStartedAt);
        txtCompletedAt = findViewById(R.id.txtCompletedAt);

        txtLatitude = findViewById(R.id.txtLatitude);
        txtLongitude = findViewById(R.id.txtLongitude);

        edtNap = findViewById(R.id.edtNap);
        edtLcp = findViewById(R.id.edtLcp);
        edtPort = findViewById(R.id.edtPort);
        edtInstalledWith = findViewById(R.id.edtInstalledWith);

        btnRouterPhoto = findViewById(R.id.btnRouterPhoto);
        btnNapPhoto = findViewById(R.id.btnNapPhoto);
        btnGetLocation = findViewById(R.id.btnGetLocation);
        btnComplete = findViewById(R.id.btnComplete);
    }

    private void displayInstallationData() {
        txtCustomer.setText(customerName.isEmpty() ? "Customer" : customerName);
        txtAddress.setText(customerAddress.isEmpty() ? "-" : customerAddress);

        txtStartedAt.setText("Started: " + (startedAt.isEmpty() ? "-" : startedAt));
        // No completion time is collected on this screen; the label only informs the user.
        txtCompletedAt.setText("Completed: Auto on submit");

        updateLocationDisplay();
    }

    private void restoreState(Bundle state) {
        // Keys match onSaveInstanceState. Missing entries give TYPE_NONE, null files and 0
        // coordinates, which read as nothing picked and no fix.
        currentPhotoType = state.getInt("photo_type", TYPE_NONE);
        routerPhotoFile = (File) state.getSerializable("router_photo");
        napPhotoFile = (File) state.getSerializable("nap_photo");
        replacedPhotoFile = (File) state.getSerializable("replaced_photo");
        latitude = state.getDouble("latitude");
        longitude = state.getDouble("longitude");

        updateLocationDisplay();
        showRestoredPhoto(routerPhotoFile, imgRouterPreview, btnRouterPhoto, "Change Router Photo");
        showRestoredPhoto(napPhotoFile, imgNapPreview, btnNapPhoto, "Change NAP Photo");
    }

    /**
     * A slot whose capture is not written yet (an empty file) shows the photo it had before.
     */
    private void showRestoredPhoto(File file, ImageView preview, Button button, String label) {
        // A null slot leaves the preview and label at their layout defaults. A file that was never
        // created also has length 0, so it falls back the same way as an empty one.
        File shown = file != null && file.length() == 0 ? replacedPhotoFile : file;

        if (shown != null) {
            preview.setImageURI(Uri.fromFile(shown));
            button.setText(label);
        }
    }

    private void setupResultLaunchers() {
        cameraPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // A grant resumes with openCameraAfterPermission, which depends on
                    // currentPhotoType still holding the slot set by openCamera.
                    if (granted) {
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
                        getCurrentLocation();
                    } else {
                        toast("Location permission is required.");
                    }
                }
        );

        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any code other than RESULT_OK, such as the user backing out of the camera,
                    // runs clearCancelledPhoto to roll the slot back.
                    if (result.getResultCode() == RESULT_OK) {
                        showCapturedPhoto();
                    } else {
                        clearCancelledPhoto();
                    }
                }
        );

        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // A null URI means the picker closed without a choice. Only the pending type
                    // is reset, and both slots keep their files.
                    if (uri == null) {
                        currentPhotoType = TYPE_NONE;
                        return;
                    }

                    saveGalleryPhoto(uri);
                }
        );
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> {
            // Back does nothing during an upload; setSubmitting also disables this button.
            if (submitting) {
                return;
            }

            finish();
        });

        btnRouterPhoto.setOnClickListener(v -> showPhotoSourceDialog(TYPE_ROUTER));

        btnNapPhoto.setOnClickListener(v -> showPhotoSourceDialog(TYPE_NAP));

        btnGetLocation.setOnClickListener(v -> getCurrentLocation());

        btnComplete.setOnClickListener(v -> validateAndSubmit());
    }

    private void showPhotoSourceDialog(int photoType) {
        if (submitting) {
            return;
        }

        // The Cancel button and the cancel listener reset this to TYPE_NONE, so a later result
        // cannot land in a slot the user walked away from.
        currentPhotoType = photoType;

        // Any type other than TYPE_ROUTER gets the NAP title.
        String title = photoType == TYPE_ROUTER ? "Router / ONT Photo" : "NAP Box Photo";

        String[] options = new String[]{
                "Take Photo",
                "Choose from Gallery"
        };

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(options, (dialog, which) -> {
                    // which is the index into options: 0 opens the camera, 1 opens the gallery.
                    if (which == 0) {
                        openCamera(photoType);
                    } else if (which == 1) {
                        openGallery(photoType);
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> currentPhotoType = TYPE_NONE)
                .setOnCancelListener(dialog -> currentPhotoType = TYPE_NONE)
                .show();
    }

    private void openCamera(int photoType) {
        if (submitting) {
            return;
        }

        currentPhotoType = photoType;

        // When CAMERA is not granted, the request is launched and the flow continues in
        // cameraPermissionLauncher's callback.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
            return;
        }

        openCameraAfterPermission();
    }

    private void openGallery(int photoType) {
        if (submitting) {
            return;
        }

        currentPhotoType = photoType;
        // The picker is limited to image MIME types, and its result arrives in galleryLauncher.
        galleryLauncher.launch("image/*");
    }

    private void saveGalleryPhoto(Uri sourceUri) {
        // The type must still be set by openGallery; without it there is no slot to fill.
        if (currentPhotoType != TYPE_ROUTER && currentPhotoType != TYPE_NAP) {
            toast("Invalid photo type.");
            return;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // This is the same cache folder the camera path uses. mkdirs runs only when the folder
            // is missing, and a failure to create it ends in the catch below.
            File photoFolder = new File(getCacheDir(), "install_photos");

            if (!photoFolder.exists() && !photoFolder.mkdirs()) {
                throw new IOException("Unable to create photo folder.");
            }

            String prefix = currentPhotoType == TYPE_ROUTER ? "router_gallery_" : "nap_gallery_";

            // The slot prefix plus the current millisecond count gives each pick its own file, so
            // the new copy never overwrites the file the slot still holds.
            File destinationFile = new File(
                    photoFolder,
                    prefix + System.currentTimeMillis() + ".jpg"
            );

            inputStream = getContentResolver().openInputStream(sourceUri);

            if (inputStream == null) {
                throw new IOException("Unable to read selected photo.");
            }

            outputStream = new FileOutputStream(destinationFile);

            // Copies 8 KB at a time until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();

            // An empty copy is rejected before the slot is touched, so the previous photo stays in
            // place.
            if (!destinationFile.exists() || destinationFile.length() == 0) {
                throw new IOException("Selected photo is empty.");
            }

            if (currentPhotoType == TYPE_ROUTER) {
                // The old file is deleted only after the new copy succeeded. That old file may be
                // an earlier camera capture or gallery copy.
                deleteOldPhoto(routerPhotoFile);

                routerPhotoFile = destinationFile;

                imgRouterPreview.setImageURI(Uri.fromFile(routerPhotoFile));
                btnRouterPhoto.setText("Change Router Photo");
            } else {
                deleteOldPhoto(napPhotoFile);

                napPhotoFile = destinationFile;

                imgNapPreview.setImageURI(Uri.fromFile(napPhotoFile));
                btnNapPhoto.setText("Change NAP Photo");
            }

        } catch (Exception exception) {
            // Any failure, such as an unreadable URI or an I/O error, only shows a toast; the slot
            // keeps its previous file.
            toast("Unable to load photo: " + safeMessage(exception));
        } finally {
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

            // Runs on success and failure alike, ending the pending pick.
            currentPhotoType = TYPE_NONE;
            currentPhotoUri = null;
        }
    }

    private void deleteOldPhoto(File file) {
        // The result of delete is not checked; a file that survives only stays in the cache
        // folder.
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    private void openCameraAfterPermission() {
        // Nothing happens without a pending slot, for example when a permission result arrives
        // after the dialog reset the type.
        if (currentPhotoType != TYPE_ROUTER && currentPhotoType != TYPE_NAP) {
            return;
        }

        try {
            File photoFolder = new File(getCacheDir(), "install_photos");

            if (!photoFolder.exists() && !photoFolder.mkdirs()) {
                throw new Exception("Unable to create photo folder.");
            }

            String prefix = currentPhotoType == TYPE_ROUTER ? "router_" : "nap_";

            File photoFile = new File(
                    photoFolder,
                    prefix + System.currentTimeMillis() + ".jpg"
            );

            // getUriForFile throws when the authority or folder is not configured for a
            // FileProvider; the catch then rolls the slot back.
            currentPhotoUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    photoFile
            );

            // The slot points at the not-yet-written file before the camera opens; the camera app
            // writes its image into it. A cancel is then undone by clearCancelledPhoto, which puts
            // back the slot's previous photo.
            if (currentPhotoType == TYPE_ROUTER) {
                replacedPhotoFile = routerPhotoFile;
                routerPhotoFile = photoFile;
            } else {
                replacedPhotoFile = napPhotoFile;
                napPhotoFile = photoFile;
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri);
            // These flags let the camera app write into, and read, the provider URI it was given.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // With no app able to take the picture, the file will never be written, so the slot is
            // rolled back at once.
            if (intent.resolveActivity(getPackageManager()) == null) {
                clearCancelledPhoto();
                toast("No camera application found.");
                return;
            }

            cameraLauncher.launch(intent);

        } catch (Exception exception) {
            // If the exception came after the swap above, the slot points at the empty new file
            // and is restored. If it came before, the slot still has its old, nonempty file, which
            // clearCancelledPhoto leaves alone.
            clearCancelledPhoto();
            toast("Camera error: " + safeMessage(exception));
        }
    }

    private void showCapturedPhoto() {
        // The preview changes only when the slot's file exists and holds data.
        if (currentPhotoType == TYPE_ROUTER
                && routerPhotoFile != null
                && routerPhotoFile.exists()
                && routerPhotoFile.length() > 0) {

            // ImageView skips reloading when given the URI it already shows, so it is cleared
            // first to force the new bytes to be read.
            imgRouterPreview.setImageURI(null);
            imgRouterPreview.setImageURI(Uri.fromFile(routerPhotoFile));

            btnRouterPhoto.setText("Change Router Photo");

        } else if (currentPhotoType == TYPE_NAP
                && napPhotoFile != null
                && napPhotoFile.exists()
                && napPhotoFile.length() > 0) {

            imgNapPreview.setImageURI(null);
            imgNapPreview.setImageURI(Uri.fromFile(napPhotoFile));

            btnNapPhoto.setText("Change NAP Photo");
        }

        // Resets the pending pick whether or not a preview changed.
        currentPhotoType = TYPE_NONE;
        currentPhotoUri = null;
    }

    private void clearCancelledPhoto() {
        // length() is also 0 for a file that was never created. So a cancelled or failed capture
        // gives the slot back its previous photo even when no file exists.
        if (currentPhotoType == TYPE_ROUTER
                && routerPhotoFile != null
                && routerPhotoFile.length() == 0) {

            // Example: the router slot held A, a capture into B is cancelled, so B has length 0. B
            // is deleted and the slot goes back to A. With no earlier photo, replacedPhotoFile is
            // null and the slot becomes empty again.
            routerPhotoFile.delete();
            routerPhotoFile = replacedPhotoFile;

        } else if (currentPhotoType == TYPE_NAP
                && napPhotoFile != null
                && napPhotoFile.length() == 0) {

            napPhotoFile.delete();
            napPhotoFile = replacedPhotoFile;
        }

        currentPhotoType = TYPE_NONE;
        currentPhotoUri = null;
    }

    /**
     * Uses only the last known location, which is null when the device has no cached fix; no new
     * fix is requested.
     */
    private void getCurrentLocation() {
        if (submitting) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }

        // The button stays disabled until one of the listeners calls restoreLocationButton, so
        // repeated taps cannot stack requests.
        btnGetLocation.setEnabled(false);
        btnGetLocation.setText("Getting Location...");

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    restoreLocationButton();

                    if (location == null) {
                        toast("GPS not ready. Turn on location, then try again.");
                        return;
                    }

                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                    updateLocationDisplay();
                })
                .addOnFailureListener(exception -> {
                    restoreLocationButton();
                    toast("Location error: " + safeMessage(exception));
                });
    }

    private void restoreLocationButton() {
        btnGetLocation.setEnabled(true);
        btnGetLocation.setText("Get Current Location");
    }

    private void updateLocationDisplay() {
        txtLatitude.setText(latitude == 0 ? "Latitude : -" : "Latitude : " + latitude);
        txtLongitude.setText(longitude == 0 ? "Longitude : -" : "Longitude : " + longitude);
    }

    private void validateAndSubmit() {
        if (submitting) {
            return;
        }

        if (customerId.trim().isEmpty()) {
            toast("Customer ID is missing.");
            return;
        }

        if (latitude == 0 || longitude == 0) {
            toast("Please get the GPS location first.");
            return;
        }

        // Each photo must exist and be nonempty. A slot still pointing at an unwritten capture
        // file fails here.
        if (routerPhotoFile == null || !routerPhotoFile.exists() || routerPhotoFile.length() == 0) {
            toast("Router status photo is required.");
            return;
        }

        if (napPhotoFile == null || !napPhotoFile.exists() || napPhotoFile.length() == 0) {
            toast("NAP box photo is required.");
            return;
        }

        // Inputs are not locked while this dialog is open, so submitComplete reads the text fields
        // again instead of using the values shown here.
        new AlertDialog.Builder(this)
                .setTitle("Complete Installation")
                .setMessage(
                        "Customer: " + (customerName.isEmpty() ? customerId : customerName) + "\n" +
                                "NAP: " + valueOrDash(text(edtNap)) + "\n" +
                                "LCP: " + valueOrDash(text(edtLcp)) + "\n" +
                                "Port: " + valueOrDash(text(edtPort)) + "\n" +
                                "Installed With: " + valueOrDash(text(edtInstalledWith)) + "\n\n" +
                                "Submit and complete this installation?"
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Submit", (dialog, which) -> submitComplete())
                .show();
    }

    private void submitComplete() {
        // Locks the screen before the request is built, so a second tap cannot send a duplicate.
        setSubmitting(true);

        // LinkedHashMap keeps the fields in the order they are put when iterated.
        Map<String, RequestBody> fields = new LinkedHashMap<>();

        fields.put("employee_id", textBody(employeeId));
        // Blank fields are sent as empty strings, not left out.
        fields.put("nap", textBody(text(edtNap)));
        fields.put("lcp", textBody(text(edtLcp)));
        fields.put("port", textBody(text(edtPort)));
        fields.put("installed_with", textBody(text(edtInstalledWith)));
        // Coordinates go out as String.valueOf of the double; 14.5995 becomes "14.5995".
        fields.put("latitude", textBody(String.valueOf(latitude)));
        fields.put("longitude", textBody(String.valueOf(longitude)));

        MultipartBody.Part routerPhotoPart = filePart("router_status_photo", routerPhotoFile);
        MultipartBody.Part napPhotoPart = filePart("nap_box_photo", napPhotoFile);

        // Any earlier call is cancelled, so its callback fails canHandle and is ignored.
        cancelCall(completeCall);

        completeCall = mobileApi.completeTechnicianInstallation(
                bearerToken(),
                customerId,
                fields,
                routerPhotoPart,
                napPhotoPart
        );

        completeCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Results for a cancelled call or a closing activity are dropped without touching
                // the UI.
                if (!canHandle(call)) {
                    return;
                }

                setSubmitting(false);

                try {
                    // The status is checked before the body is parsed, so a 401 whose body is not
                    // JSON still ends the session.
                    if (response.code() == 401) {
                        toast("Session expired. Please login again.");
                        finish();
                        return;
                    }

                    // Reads the success body or the error body. A 422 whose body is
                    // {"success":false,"message":"..."} shows the server's message, while a
                    // non-JSON body throws into the catch.
                    String raw = getResponseText(response);
                    JSONObject json = new JSONObject(raw);

                    if (!json.optBoolean("success", false)) {
                        toast(json.optString("message", "Unable to complete installation."));
                        return;
                    }

                    String message = json.optString("message", "Installation completed successfully.");

                    // The dialog cannot be dismissed, so the caller only gets RESULT_OK after the
                    // user presses OK.
                    new AlertDialog.Builder(TechnicianInstallationCompleteActivity.this)
                            .setTitle("Installation Completed")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialog, which) -> {
                                setResult(RESULT_OK);
                                finish();
                            })
                            .show();

                } catch (Exception exception) {
                    // submitting was already cleared above, so the user can try again.
                    toast("Invalid completion response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (!canHandle(call)) {
                    return;
                }

                setSubmitting(false);
                // Transport failures also unlock the inputs, so the upload can be retried.
                toast("Upload error: " + safeMessage(throwable));
            }
        });
    }

    private RequestBody textBody(String value) {
        // OkHttp's create(MediaType, String) form; a null value is sent as "".
        return RequestBody.create(
                MediaType.parse("text/plain"),
                value == null ? "" : value
        );
    }

    private MultipartBody.Part filePart(String fieldName, File file) {
        // The part is sent as image/jpeg whatever bytes the file holds. OkHttp reads the file when
        // the request is written, so the file must still exist at that time.
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("image/jpeg"),
                file
        );

        return MultipartBody.Part.createFormData(fieldName, file.getName(), requestBody);
    }

    private String getResponseText(Response<ResponseBody> response) throws IOException {
        // body() can be null even for a success code. string() reads and closes the body, so it is
        // called at most once per response.
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        // This fallback parses to success false, so the caller shows "Empty server response".
        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private String bearerToken() {
        // onCreate has already closed the screen when the token is blank, so this always carries a
        // value here.
        return "Bearer " + token;
    }

    private boolean canHandle(Call<ResponseBody> call) {
        // True only for the current, uncancelled call while the activity is still alive, which
        // keeps toasts and dialogs away from a finishing screen.
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private void setSubmitting(boolean value) {
        // The flag and the enabled state of every input change together here, so the early-return
        // checks always match what the user can press.
        submitting = value;

        btnBack.setEnabled(!value);
        btnRouterPhoto.setEnabled(!value);
        btnNapPhoto.setEnabled(!value);
        btnGetLocation.setEnabled(!value);
        btnComplete.setEnabled(!value);

        edtNap.setEnabled(!value);
        edtLcp.setEnabled(!value);
        edtPort.setEnabled(!value);
        edtInstalledWith.setEnabled(!value);

        btnComplete.setAlpha(value ? 0.6f : 1.0f);
        btnComplete.setText(value ? "Uploading..." : "Submit Installation");
    }

    private String text(EditText editText) {
        // Trimmed text, used both in the confirmation dialog and in the request.
        return editText.getText().toString().trim();
    }

    private String safeText(String value) {
        return value == null ? "" : value.trim();
    }

    private String valueOrDash(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value.trim();
    }

    private String safeMessage(Throwable throwable) {
        // Returns "Unknown error" for a null throwable or a null or blank message, so toasts never
        // read "null".
        if (throwable == null
                || throwable.getMessage() == null
                || throwable.getMessage().trim().isEmpty()) {
            return "Unknown error";
        }

        return throwable.getMessage();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so the slot files survive recreation. restoreState reads these
        // keys back.
        outState.putInt("photo_type", currentPhotoType);
        outState.putSerializable("router_photo", routerPhotoFile);
        outState.putSerializable("nap_photo", napPhotoFile);
        outState.putSerializable("replaced_photo", replacedPhotoFile);
        outState.putDouble("latitude", latitude);
        outState.putDouble("longitude", longitude);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here makes the callback see isCanceled and return before touching the
        // destroyed views.
        cancelCall(completeCall);
        super.onDestroy();
    }
}
