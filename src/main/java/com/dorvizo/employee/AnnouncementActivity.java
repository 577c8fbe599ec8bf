/*
 * Shows one month of announcements for the signed-in employee, fetched from the mobile API with a
 * bearer token read from shared preferences. onCreate binds the views, sets the month and year to
 * the current date, wires the previous and next buttons, and starts the first load. Each button
 * press shifts the month and year and reloads. loadAnnouncements cancels any earlier request
 * before sending a new one, and its callback replaces the container's contents with either a
 * single message or one card per announcement. Card images are downloaded on background threads
 * and posted back to the UI thread.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnnouncementActivity extends AppCompatActivity {

    private MobileApi mobileApi;
    /**
     * The one request in flight, kept so that a month change or onDestroy can cancel it; the
     * callbacks then see isCanceled() and drop the result.
     */
    private Call<ResponseBody> announcementCall;

    /**
     * An empty value means there is no session, and loadAnnouncements stops before sending any
     * request.
     */
    private String token = "";

    private TextView txtMonth;
    private ImageButton btnPrevMonth;
    private ImageButton btnNextMonth;
    private LinearLayout announcementContainer;

    /**
     * Month runs from 1 to 12, unlike Calendar.MONTH. updateMonthLabel indexes with month - 1, and
     * the value is passed to getAnnouncements as is.
     */
    private int month;
    private int year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_announcement);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // A missing key yields "" rather than null.
        token = prefs.getString("token", "");

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Order matters: the views must be bound before initializeDate writes the label, and month
        // and year must be set before the first load sends them.
        bindViews();
        initializeDate();
        setupClicks();
        loadAnnouncements();
    }

    private void bindViews() {
        txtMonth = findViewById(R.id.txtMonth);
        btnPrevMonth = findViewById(R.id.btnPrevMonth);
        btnNextMonth = findViewById(R.id.btnNextMonth);
        announcementContainer = findViewById(R.id.announcementContainer);
    }

    private void initializeDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so March reads as 2 and is stored as 3.
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
        updateMonthLabel();
    }

    private void setupClicks() {
        btnPrevMonth.setOnClickListener(v -> {
            month--;
            // Going back from month 1 wraps to month 12 of the previous year.
            if (month < 1) {
                month = 12;
                year--;
            }
            loadAnnouncements();
        });

        btnNextMonth.setOnClickListener(v -> {
            month++;
            // Going forward from month 12 wraps to month 1 of the next year.
            if (month > 12) {
                month = 1;
                year++;
            }
            loadAnnouncements();
        });
    }

    private void loadAnnouncements() {
        // The label and a loading message appear at once, and the message is replaced when the
        // callback runs.
        updateMonthLabel();
        announcementContainer.removeAllViews();
        announcementContainer.addView(createMessageText("Loading announcements..."));

        if (token == null || token.trim().isEmpty()) {
            announcementContainer.removeAllViews();
            announcementContainer.addView(createMessageText("Employee session not found."));
            return;
        }

        if (announcementCall != null) {
            // Without this cancel, a slow reply for an earlier month could overwrite the list for
            // the month now shown.
            announcementCall.cancel();
        }

        announcementCall = mobileApi.getAnnouncements(
                "Bearer " + token,
                month,
                year
        );

        announcementCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Ignores results for a cancelled call or for an activity that is closing, whose
                // views are no longer on screen.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    // The body is read before the container is cleared. getResponseText also
                    // returns the error body, so a non-2xx reply with JSON still reaches the
                    // success and message checks below.
                    String responseText = getResponseText(response);

                    announcementContainer.removeAllViews();

                    // A 401 is handled before any parsing, so its body is read but never parsed.
                    if (response.code() == 401) {
                        announcementContainer.addView(
                                createMessageText("Session expired.")
                        );
                        return;
                    }

                    JSONObject json = new JSONObject(responseText);

                    // A missing "success" key counts as failure, and the server's "message" is
                    // shown when present.
                    boolean success = json.optBoolean("success", false);

                    if (!success) {
                        announcementContainer.addView(
                                createMessageText(
                                        json.optString("message", "Unable to load announcements.")
                                )
                        );
                        return;
                    }

                    JSONArray announcements = json.optJSONArray("announcements");

                    // optJSONArray gives null when the key is absent or not an array; that case is
                    // treated like an empty list.
                    if (announcements == null || announcements.length() == 0) {
                        announcementContainer.addView(
                                createMessageText("No announcements for this month.")
                        );
                        return;
                    }

                    for (int i = 0; i < announcements.length(); i++) {
                        // Entries that are not objects come back as null and are skipped, so they
                        // do not fail the whole list.
                        JSONObject announcement = announcements.optJSONObject(i);

                        if (announcement != null) {
                            addAnnouncementCard(announcement);
                        }
                    }

                } catch (Exception error) {
                    // Any JSON or read error lands here and replaces everything added so far,
                    // including cards already built, with one message.
                    announcementContainer.removeAllViews();
                    announcementContainer.addView(
                            createMessageText("Invalid announcement response.")
                    );
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                // This path runs when no HTTP response arrives at all, as opposed to an error
                // status.
                announcementContainer.removeAllViews();
                announcementContainer.addView(
                        createMessageText("Unable to connect to server.")
                );
            }
        });
    }

    /**
     * Missing fields become empty strings, so the title, type and date lines are always added,
     * possibly blank. The caption and image are added only when their text is not blank.
     */
    private void addAnnouncementCard(JSONObject announcement) {
        String title = announcement.optString("title", "");
        String type = announcement.optString("announcement_type", "");
        String caption = announcement.optString("caption", "");
        String publishedAt = announcement.optString("published_at", "");
        String imageUrl = announcement.optString("image_url", "");
        boolean pinned = announcement.optBoolean("is_pinned", false);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, 0, 0, dp(14));
        card.setLayoutParams(cardParams);

        TextView txtTitle = new TextView(this);
        // Pinned announcements get a pin prefix on the title; nothing else about them changes.
        txtTitle.setText(pinned ? "📌 " + title : title);
        txtTitle.setTextSize(18);
        txtTitle.setTextColor(Color.parseColor("#0F172A"));
        txtTitle.setTypeface(null, Typeface.BOLD);

        TextView txtType = new TextView(this);
        txtType.setText(type);
        txtType.setTextSize(11);
        txtType.setTextColor(Color.parseColor("#2563EB"));
        txtType.setTypeface(null, Typeface.BOLD);
        txtType.setPadding(0, dp(5), 0, 0);

        TextView txtDate = new TextView(this);
        txtDate.setText(publishedAt);
        txtDate.setTextSize(10);
        txtDate.setTextColor(Color.parseColor("#64748B"));
        txtDate.setPadding(0, dp(3), 0, 0);

        card.addView(txtTitle);
        card.addView(txtType);
        card.addView(txtDate);

        // Captions made only of whitespace are skipped as well as empty ones.
        if (caption != null && !caption.trim().isEmpty()) {
            TextView txtCaption = new TextView(this);
            txtCaption.setText(caption);
            txtCaption.setTextSize(13);
            txtCaption.setTextColor(Color.parseColor("#334155"));
            txtCaption.setPadding(0, dp(10), 0, dp(10));
            card.addView(txtCaption);
        }

        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundColor(Color.parseColor("#F8FAFC"));

            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            imageParams.topMargin = dp(10);
            imageView.setLayoutParams(imageParams);

            // The image view is added empty and filled later by loadImage.
            card.addView(imageView);
            loadImage(imageUrl, imageView);
        }

        announcementContainer.addView(card);
    }

    /**
     * Builds the centred status text shown in place of the list for loading, empty and error
     * states.
     */
    private TextView createMessageText(String message) {
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextSize(13);
        text.setTextColor(Color.parseColor("#64748B"));
        text.setPadding(dp(16), dp(24), dp(16), dp(24));
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return text;
    }

    /**
     * Each image uses a new thread, because network I/O is not allowed on the main thread. Results
     * are posted back with runOnUiThread, and the view stays blank until then.
     */
    private void loadImage(String imageUrl, ImageView imageView) {
        imageView.setImageDrawable(null);

        new Thread(() -> {
            HttpURLConnection connection = null;
            InputStream inputStream = null;

            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Connecting and reading are each limited to 10 seconds.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoInput(true);
                connection.connect();

                inputStream = connection.getInputStream();

                // decodeStream returns null for data it cannot decode, and that case leaves the
                // view blank without a toast.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                });

            } catch (Exception error) {
                // Each image that fails to connect or read shows its own short toast.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        Toast.makeText(
                                this,
                                "Unable to load announcement image.",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });

            } finally {
                // The stream is closed and the connection disconnected whether or not the load
                // succeeded.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private void updateMonthLabel() {
        // Uses locale month names: month 1 reads months[0], the first month's name, followed by
        // the year.
        String[] months = new DateFormatSymbols(Locale.getDefault()).getMonths();
        txtMonth.setText(months[month - 1] + " " + year);
    }

    /**
     * The synthetic JSON at the end has success false, so the caller shows its message. A body's
     * string() can be read only once, and the caller calls this a single time.
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 14 at density 1.5 gives 21, and at
     * 2.0 gives 28.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending request so its callback never touches destroyed views. Image threads
        // keep running but check isDestroyed before use.
        if (announcementCall != null) {
            announcementCall.cancel();
        }

        super.onDestroy();
    }
}
