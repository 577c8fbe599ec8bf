/*
 * Turns the id_card JSON into two rendered card images, with the front at position 0 and the back
 * at position 1. For each bound page it inflates an off-screen card layout, fills its text fields,
 * then loads any image URLs with Glide into that layout's image views. A per-page AtomicInteger
 * counts the loads still outstanding, and each success or failure calls finishImageLoad. When the
 * count reaches zero, render measures the layout at a fixed size, draws it to a bitmap and sets
 * that on the page's ImageView. Text passes through clean and value, so blank or "null" fields
 * show "-".
 */
package com.dorvizo.employee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DigitalIdPagerAdapter extends RecyclerView.Adapter<DigitalIdPagerAdapter.Holder> {

    private static final String TAG = "DIGITAL_ID";

    private final Context context;
    /**
     * Never null after construction; a missing side becomes an empty object, so every field on it
     * reads as "-".
     */
    private final JSONObject front;
    private final JSONObject back;

    public DigitalIdPagerAdapter(Context context, JSONObject idCard) {
        this.context = context;

        if (idCard == null) {
            idCard = new JSONObject();
        }

        JSONObject frontObject = idCard.optJSONObject("front");
        JSONObject backObject = idCard.optJSONObject("back");

        this.front = frontObject != null ? frontObject : new JSONObject();
        this.back = backObject != null ? backObject : new JSONObject();
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView keeps the front and back holders
        // in separate pools and never rebinds one as the other.
        return position;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_digital_id_generated, parent, false);

        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Clears the previous bitmap so a rebound page stays blank until its new render finishes,
        // which may come only after image loads.
        holder.imgGeneratedId.setImageDrawable(null);

        if (position == 0) {
            generateFront(holder.imgGeneratedId);
        } else {
            generateBack(holder.imgGeneratedId);
        }
    }

    private void generateFront(ImageView target) {
        // Inflated with no parent because it is never attached to the screen; it only serves as a
        // template that render draws into a bitmap.
        View root = LayoutInflater.from(context)
                .inflate(R.layout.layout_digital_id_front_image, null, false);

        ImageView imgCompanyLogo = root.findViewById(R.id.imgIdCompanyLogo);
        ImageView imgEmployee = root.findViewById(R.id.imgIdEmployee);
        ImageView imgSignature = root.findViewById(R.id.imgIdSignature);

        TextView txtEmployeeNo = root.findViewById(R.id.imgIdEmployeeNo);
        TextView txtBirthdate = root.findViewById(R.id.imgIdBirthdate);
        TextView txtPosition = root.findViewById(R.id.imgIdPosition);
        TextView txtEmployeeName = root.findViewById(R.id.imgIdName);
        TextView txtCompanyAddress = root.findViewById(R.id.imgIdCompanyAddress);

        // The birthdate is reformatted; the other fields fall back to "-" when blank.
        txtEmployeeNo.setText(value(front.optString("employee_no")));
        txtBirthdate.setText(formatBirthdate(front.optString("birthdate")));
        txtPosition.setText(value(front.optString("position_name")));
        txtEmployeeName.setText(value(front.optString("full_name")));
        txtCompanyAddress.setText(value(front.optString("company_address")));

        String companyLogoUrl = clean(front.optString("company_logo_url", ""));
        String employeePhotoUrl = clean(front.optString("photo_url", ""));
        String employeeSignatureUrl = clean(front.optString("employee_signature_url", ""));

        Log.d(TAG, "LOGO URL: " + companyLogoUrl);
        Log.d(TAG, "PHOTO URL: " + employeePhotoUrl);
        Log.d(TAG, "EMPLOYEE SIGNATURE URL: " + employeeSignatureUrl);

        // Counts the image loads this front render must wait for, from 0 to 3. For example, a logo
        // and a photo URL but no signature gives 2, and render runs after the second callback.
        AtomicInteger pending = new AtomicInteger(0);

        // All counts are taken before any load starts, so a load that reports back early cannot
        // bring the counter to zero while another load has yet to begin.
        if (!companyLogoUrl.isEmpty()) pending.incrementAndGet();
        if (!employeePhotoUrl.isEmpty()) pending.incrementAndGet();
        if (!employeeSignatureUrl.isEmpty()) pending.incrementAndGet();

        // Image views without a URL are settled here because no callback will touch them: the logo
        // and signature are hidden, and the photo gets the placeholder.
        if (companyLogoUrl.isEmpty()) {
            imgCompanyLogo.setVisibility(View.INVISIBLE);
        }

        if (employeePhotoUrl.isEmpty()) {
            imgEmployee.setImageResource(R.drawable.ic_employee_placeholder);
        }

        if (employeeSignatureUrl.isEmpty()) {
            imgSignature.setVisibility(View.INVISIBLE);
        }

        // With nothing to load the card renders at once; otherwise the last callback renders it.
        if (pending.get() == 0) {
            render(root, target);
            return;
        }

        if (!companyLogoUrl.isEmpty()) {
            loadFitCenterImage(
                    companyLogoUrl,
                    imgCompanyLogo,
                    pending,
                    root,
                    target,
                    "LOGO"
            );
        }

        if (!employeePhotoUrl.isEmpty()) {
            // Loaded inline rather than through loadFitCenterImage because the photo is cropped to
            // fill its frame instead of being fitted.
            Glide.with(context)
                    .asBitmap()
                    .load(employeePhotoUrl)
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(
                                @NonNull Bitmap resource,
                                @Nullable Transition<? super Bitmap> transition) {

                            // Photo lang ang center crop.
                            imgEmployee.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imgEmployee.setImageBitmap(resource);

                            Log.d(TAG, "PHOTO LOAD SUCCESS");

                            finishImageLoad(pending, root, target);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // A failed photo still counts down, so the card renders with the
                            // placeholder.
                            imgEmployee.setImageResource(R.drawable.ic_employee_placeholder);

                            Log.e(TAG, "PHOTO LOAD FAILED");

                            finishImageLoad(pending, root, target);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }

        if (!employeeSignatureUrl.isEmpty()) {
            loadFitCenterImage(
                    employeeSignatureUrl,
                    imgSignature,
                    pending,
                    root,
                    target,
                    "EMPLOYEE SIGNATURE"
            );
        }
    }

    private void generateBack(ImageView target) {
        View root = LayoutInflater.from(context)
                .inflate(R.layout.layout_digital_id_back_image, null, false);

        TextView txtFullName = root.findViewById(R.id.imgBackEmployeeName);
        TextView txtEmployeeNo = root.findViewById(R.id.imgBackEmployeeNo);
        TextView txtSss = root.findViewById(R.id.imgBackSss);
        TextView txtPhilHealth = root.findViewById(R.id.imgBackPhilHealth);
        TextView txtPagibig = root.findViewById(R.id.imgBackPagibig);
        TextView txtTin = root.findViewById(R.id.imgBackTin);
        TextView txtIdStartDate = root.findViewById(R.id.imgBackStartDate);
        TextView txtIdEndDate = root.findViewById(R.id.imgBackEndDate);
        TextView txtAddress = root.findViewById(R.id.imgBackAddress);
        TextView txtEmergencyName = root.findViewById(R.id.imgBackEmergencyName);
        TextView txtEmergencyContact = root.findViewById(R.id.imgBackEmergencyContact);
        TextView txtCompany = root.findViewById(R.id.imgBackCompany);
        TextView txtCopyrightText = root.findViewById(R.id.imgBackCopyright);
        ImageView imgAuthorizedSignature = root.findViewById(R.id.imgBackAuthorizedSignature);

        txtFullName.setText(value(back.optString("full_name")));
        txtEmployeeNo.setText(value(back.optString("employee_no")));
        txtSss.setText(value(back.optString("sss_no")));
        txtPhilHealth.setText(value(back.optString("philhealth_no")));
        txtPagibig.setText(value(back.optString("pagibig_no")));
        txtIdStartDate.setText(formatIdDate(back.optString("id_start_date")));
        txtIdEndDate.setText(formatIdDate(back.optString("id_end_date")));
        txtTin.setText(value(back.optString("tin_no")));
        txtAddress.setText(value(back.optString("address")));
        txtEmergencyName.setText(value(back.optString("emergency_name")));
        txtEmergencyContact.setText(value(back.optString("emergency_contact")));
        txtCompany.setText(value(back.optString("company")));
        txtCopyrightText.setText(value(back.optString("copyright")));

        String authorizedSignatureUrl =
                clean(back.optString("authorized_signature_url", ""));

        Log.d(TAG, "AUTHORIZED SIGNATURE URL: " + authorizedSignatureUrl);

        // With no signature to wait for, the back renders at once with the signature area hidden.
        if (authorizedSignatureUrl.isEmpty()) {
            imgAuthorizedSignature.setVisibility(View.INVISIBLE);
            render(root, target);
            return;
        }

        // Exactly one load remains, so its single callback triggers render.
        AtomicInteger pending = new AtomicInteger(1);

        loadFitCenterImage(
                authorizedSignatureUrl,
                imgAuthorizedSignature,
                pending,
                root,
                target,
                "AUTHORIZED SIGNATURE"
        );
    }

    /**
     * Loads one image fitted inside its view and reports to the shared counter on both success and
     * failure, so a bad URL never keeps the card from rendering. label only tags the log lines.
     */
    private void loadFitCenterImage(

            String imageUrl,
            ImageView imageView,
            AtomicInteger pending,
            View root,
            ImageView target,
            String label) {

        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .fitCenter()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(
                            @NonNull Bitmap resource,
                            @Nullable Transition<? super Bitmap> transition) {

                        // Set visible explicitly; CENTER_INSIDE shows the whole image scaled down
                        // and never cropped.
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageBitmap(resource);

                        Log.d(TAG, label + " LOAD SUCCESS");

                        finishImageLoad(pending, root, target);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // On failure the view is hidden rather than showing a broken image, and
                        // the card still renders.
                        imageView.setVisibility(View.INVISIBLE);

                        Log.e(TAG, label + " LOAD FAILED");

                        finishImageLoad(pending, root, target);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Only the callback that brings the count to exactly zero renders. For example, pending 3 goes
     * 2, 1, 0, and only the third call draws, once.
     */
    private void finishImageLoad(AtomicInteger pending, View root, ImageView target) {
        if (pending.decrementAndGet() == 0) {
            render(root, target);
        }
    }

    private void render(View view, ImageView target) {
        // The card is always drawn at 760 by 1200 pixels, whatever the page size; at ARGB_8888
        // that is 760 × 1200 × 4 = 3,648,000 bytes per page.
        int width = 760;
        int height = 1200;

        // A detached view has no size until it is measured and laid out; exact specs force the
        // layout to the bitmap size before drawing.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );

        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // A new ARGB bitmap starts fully transparent, so it is filled white as the card
        // background.
        canvas.drawColor(Color.WHITE);

        view.draw(canvas);

        // FIT_CENTER scales the whole card into the page without cropping.
        target.setScaleType(ImageView.ScaleType.FIT_CENTER);

        target.setAdjustViewBounds(false);
        target.setImageBitmap(bitmap);
    }

    /**
     * Parses yyyy-MM-dd and prints the uppercase short English month, the unpadded day and the
     * year. Blank input gives "-", and unparseable input comes back as cleaned. Parsing stops
     * after the date, so trailing text such as a time part is ignored.
     */
    private String formatBirthdate(String raw) {
        raw = clean(raw);

        if (raw.isEmpty()) return "-";

        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat output = new SimpleDateFormat("MMM d, yyyy", Locale.US);

            Date date = input.parse(raw);

            return date == null ? raw : output.format(date).toUpperCase(Locale.US);
        } catch (Exception exception) {
            return raw;
        }
    }

    /**
     * Follows the same rules as formatBirthdate and is used for the ID validity dates on the back.
     */
    private String formatIdDate(String raw) {
        raw = clean(raw);

        if (raw.isEmpty()) return "-";

        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat output = new SimpleDateFormat("MMM d, yyyy", Locale.US);

            Date date = input.parse(raw);

            return date == null ? raw : output.format(date).toUpperCase(Locale.US);
        } catch (Exception exception) {
            return raw;
        }
    }

    /**
     * Returns trimmed text, or "" for null, whitespace only, or the word "null" in any letter
     * case.
     */
    private String clean(String value) {
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "";
        }

        return value.trim();
    }

    /**
     * Works like clean but gives "-" for display when nothing is left.
     */
    private String value(String value) {
        String cleaned = clean(value);

        return cleaned.isEmpty() ? "-" : cleaned;
    }

    static class Holder extends RecyclerView.ViewHolder {
        /**
         * Receives the rendered card bitmap for this page.
         */
        final ImageView imgGeneratedId;

        Holder(@NonNull View itemView) {
            super(itemView);

            imgGeneratedId = itemView.findViewById(R.id.imgGeneratedId);
        }
    }
}
