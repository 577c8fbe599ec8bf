/*
 * Shows a month grid of payroll calendar events for a chosen month and year, fetched from the
 * server with the saved session token and drawn into a bitmap that fills an ImageView. Changing
 * either spinner updates currentMonth or currentYear and calls loadCalendar, which cancels any
 * pending request and starts a new one. A good reply is parsed by parseCalendarEvents into
 * eventMap, keyed by date, and generateCalendarImage then renders the grid from that map and the
 * current month and year. Failures and server errors go to showError, which blanks the image and
 * shows red text in txtMessage.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayrollCalendarActivity extends AppCompatActivity {

    private Spinner spMonth;
    private Spinner spYear;
    private ImageView imgPayrollCalendar;
    private TextView txtMessage;

    /**
     * Kept false while the spinners are being set up, so selection callbacks fired during setup do
     * not start a load; setupSelectors loads once itself afterwards.
     */
    private boolean selectorsReady = false;
    private boolean loadingCalendar = false;
    private String token = "";

    /**
     * Held as 1 to 12, not zero-based like Calendar.MONTH; monthName, the spinner position and the
     * Calendar set call all subtract 1 from it.
     */
    private int currentMonth;
    private int currentYear;

    private MobileApi mobileApi;
    /**
     * The single in-flight request, kept so a newer load or onDestroy can cancel it; callbacks of
     * a cancelled call return early.
     */
    private Call<ResponseBody> calendarCall;

    /**
     * Maps "yyyy-MM-dd" date strings to the event object for that day, filled by
     * parseCalendarEvents and read while drawing the grid.
     */
    private final HashMap<String, JSONObject> eventMap = new HashMap<>();
    private final List<Integer> yearList = new ArrayList<>();

    /**
     * Owned by this activity, recycled before each replacement and in onDestroy.
     */
    private Bitmap generatedCalendarBitmap;

    private final String[] months = {
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payroll_calendar);

        // Order matters: setupSelectors ends in loadCalendar, which needs the views, the token and
        // mobileApi to be set already.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeDate();
        setupSelectors();
    }

    private void initializeViews() {
        spMonth = findViewById(R.id.spMonth);
        spYear = findViewById(R.id.spYear);
        imgPayrollCalendar = findViewById(R.id.imgPayrollCalendar);
        txtMessage = findViewById(R.id.txtMessage);
    }

    private void initializeSession() {
        SharedPreferences prefs =
                getSharedPreferences("employee_app", MODE_PRIVATE);

        // An empty string here makes loadCalendar show the session-expired message instead of
        // calling the server.
        token = prefs.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January (0) becomes 1.
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentYear = calendar.get(Calendar.YEAR);
    }

    private void setupSelectors() {
        selectorsReady = false;

        setupMonthSpinner();
        setupYearSpinner();

        selectorsReady = true;
        loadCalendar();
    }

    private void setupMonthSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                months
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMonth.setAdapter(adapter);
        // Passing false selects without animation; the listener is attached only after this call.
        spMonth.setSelection(currentMonth - 1, false);

        spMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int newMonth = position + 1;

                // Reselecting the current month, including a callback fired for the initial
                // selection, does not reload.
                if (newMonth == currentMonth) {
                    return;
                }

                currentMonth = newMonth;

                if (selectorsReady) {
                    loadCalendar();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupYearSpinner() {
        yearList.clear();

        int now = Calendar.getInstance().get(Calendar.YEAR);

        // Nine years, from four before to four after the current year, so the current year
        // normally sits at index 4.
        for (int year = now - 4; year <= now + 4; year++) {
            yearList.add(year);
        }

        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                yearList
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spYear.setAdapter(adapter);

        int position = yearList.indexOf(currentYear);

        // Falls back to the first year if currentYear is not in the list.
        if (position < 0) {
            position = 0;
        }

        spYear.setSelection(position, false);

        spYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Integer selected = (Integer) parent.getItemAtPosition(position);

                if (selected == null) {
                    return;
                }

                if (selected == currentYear) {
                    return;
                }

                currentYear = selected;

                if (selectorsReady) {
                    loadCalendar();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void loadCalendar() {
        if (token == null || token.trim().isEmpty()) {
            showError("Session expired. Please login again.");
            return;
        }

        // Cancelling the older call makes its callback hit the isCanceled check, so a slow reply
        // for a previous month cannot overwrite the new one.
        if (calendarCall != null) {
            calendarCall.cancel();
        }

        loadingCalendar = true;
        // The old events and image are cleared first so nothing from the previous month shows
        // while the new one loads.
        eventMap.clear();
        imgPayrollCalendar.setImageDrawable(null);
        showLoading();

        calendarCall = mobileApi.getEmployeePayrollCalendar(
                "Bearer " + token.trim(),
                currentMonth,
                currentYear
        );

        calendarCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Skips replies for cancelled calls and for an activity that is closing, since the
                // views may no longer be valid.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                // The flag is cleared before any early return below.
                loadingCalendar = false;

                try {
                    // Reads the error body for non-2xx replies, so a server message can still be
                    // shown.
                    String responseText = readResponseText(response);

                    // Checked before parsing, so a 401 shows the session message even when its
                    // body is not JSON.
                    if (response.code() == 401) {
                        showError("Session expired. Please login again.");
                        return;
                    }

                    if (responseText == null || responseText.trim().isEmpty()) {
                        showError("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(responseText);

                    // A 2xx reply still counts as a failure when it carries "success": false; when
                    // the field is missing, a 2xx reply is treated as success.
                    if (!response.isSuccessful()
                            || (json.has("success") && !json.optBoolean("success", false))) {
                        showError(json.optString("message", "Unable to load payroll calendar."));
                        return;
                    }

                    parseCalendarEvents(json);

                } catch (Exception e) {
                    showError("Unable to read payroll calendar.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                loadingCalendar = false;
                showError("Unable to connect to the server.");
            }
        });
    }

    private void parseCalendarEvents(JSONObject json) {
        // Entries without an array, without an object or without a date are skipped; if two events
        // share a date, the later one replaces the earlier.
        eventMap.clear();

        JSONArray events = json.optJSONArray("events");

        if (events != null) {
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);

                if (event == null) {
                    continue;
                }

                // The key must match the "%04d-%02d-%02d" string built in generateCalendarImage,
                // for example "2024-03-05", or the event is never drawn.
                String date = cleanText(event.optString("calendar_date"));

                if (!date.isEmpty()) {
                    eventMap.put(date, event);
                }
            }
        }

        generateCalendarImage();
        txtMessage.setText("");
    }

    private void generateCalendarImage() {
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent, so it is laid out and drawn off-screen only and never attached
        // to the window.
        View calendarView = inflater.inflate(
                R.layout.layout_payroll_calendar_image,
                null,
                false
        );

        TextView txtMonth = calendarView.findViewById(R.id.imgTxtPayrollMonth);
        GridLayout grid = calendarView.findViewById(R.id.imgPayrollCalendarGrid);

        txtMonth.setText((monthName(currentMonth) + " " + currentYear).toUpperCase(Locale.US));

        grid.removeAllViews();
        // The grid fills row by row: seven header cells, then firstDay blanks, then one cell per
        // day.
        grid.setColumnCount(7);

        drawHeaders(grid);

        Calendar calendar = Calendar.getInstance();
        calendar.set(currentYear, currentMonth - 1, 1);

        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives the number of blank cells before day
        // 1 under a Sunday-first header; a month starting on Wednesday (4) gets 3 blanks.
        int firstDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int index = 0; index < firstDay; index++) {
            TextView empty = createCalendarCell();
            empty.setText("");
            grid.addView(empty);
        }

        for (int day = 1; day <= maxDay; day++) {
            TextView dayView = createCalendarCell();

            String date = String.format(
                    Locale.US,
                    "%04d-%02d-%02d",
                    currentYear,
                    currentMonth,
                    day
            );

            JSONObject event = eventMap.get(date);

            if (event == null) {
                dayView.setText(String.valueOf(day));
                dayView.setTextColor(Color.parseColor("#334155"));
            } else {
                // shortType and eventColor test the same keywords in the same order, so each label
                // gets its matching color.
                String type = shortType(event.optString("event_type"));

                dayView.setText(day + "\n● " + type);
                dayView.setTextColor(eventColor(event.optString("event_type")));
                dayView.setTypeface(null, Typeface.BOLD);
            }

            grid.addView(dayView);
        }

        // Each column takes 158 plus 2 and 2 margin, or 162 px, so seven columns need 1134 px and
        // fit within this width.
        int imageWidth = 1200;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                imageWidth,
                View.MeasureSpec.EXACTLY
        );

        // UNSPECIFIED lets the view report its full natural height, which then sets the bitmap
        // height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
        );

        calendarView.measure(widthSpec, heightSpec);

        int imageHeight = calendarView.getMeasuredHeight();

        // Layout must follow measure before draw, or the child views have no size or position on
        // the canvas.
        calendarView.layout(
                0,
                0,
                imageWidth,
                imageHeight
        );

        if (generatedCalendarBitmap != null && !generatedCalendarBitmap.isRecycled()) {
            generatedCalendarBitmap.recycle();
        }

        generatedCalendarBitmap = Bitmap.createBitmap(
                imageWidth,
                imageHeight,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(generatedCalendarBitmap);
        // Fills the background first, since a new ARGB_8888 bitmap starts transparent.
        canvas.drawColor(Color.WHITE);
        calendarView.draw(canvas);

        imgPayrollCalendar.setImageBitmap(generatedCalendarBitmap);
    }

    private void drawHeaders(GridLayout grid) {
        String[] headers = {
                "SUN",
                "MON",
                "TUE",
                "WED",
                "THU",
                "FRI",
                "SAT"
        };

        for (String header : headers) {
            TextView textView = createCalendarCell();
            textView.setText(header);
            textView.setTextColor(Color.parseColor("#64748B"));
            // Plain setTextSize uses sp units, so this header text is slightly smaller than the 9
            // sp day cells.
            textView.setTextSize(8);
            textView.setTypeface(null, Typeface.BOLD);
            grid.addView(textView);
        }
    }

    private TextView createCalendarCell() {
        TextView textView = new TextView(this);

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // These sizes and margins are in pixels, matching the fixed pixel width of the rendered
        // image.
        params.width = 158;
        params.height = 112;
        params.setMargins(2, 3, 2, 3);

        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(9);
        textView.setTextColor(Color.parseColor("#334155"));
        textView.setBackgroundColor(Color.parseColor("#F8FAFC"));
        textView.setPadding(3, 3, 3, 3);

        return textView;
    }

    private String shortType(String type) {
        String value = cleanText(type).toUpperCase(Locale.US);

        // The first keyword that matches wins, so "SPECIAL_EVENT" yields "SPECIAL" and not
        // "EVENT".
        if (value.contains("REGULAR")) {
            return "REGULAR";
        }

        if (value.contains("SPECIAL")) {
            return "SPECIAL";
        }

        if (value.contains("PAYDAY")) {
            return "PAYDAY";
        }

        if (value.contains("CUTOFF")) {
            return "CUTOFF";
        }

        if (value.contains("EVENT")) {
            return "EVENT";
        }

        // Types with no known keyword are shown with underscores as spaces, for example "HALF_DAY"
        // becomes "HALF DAY"; an empty type leaves only the bullet under the day number.
        return value.replace("_", " ");
    }

    private int eventColor(String type) {
        String value = cleanText(type).toUpperCase(Locale.US);

        if (value.contains("REGULAR")) {
            return Color.rgb(220, 38, 38);
        }

        if (value.contains("SPECIAL")) {
            return Color.rgb(22, 163, 74);
        }

        if (value.contains("PAYDAY")) {
            return Color.rgb(37, 99, 235);
        }

        if (value.contains("CUTOFF")) {
            return Color.rgb(124, 58, 237);
        }

        if (value.contains("EVENT")) {
            return Color.rgb(245, 158, 11);
        }

        // Slate gray for any type with no known keyword.
        return Color.rgb(71, 85, 105);
    }

    private void showLoading() {
        txtMessage.setTextColor(Color.parseColor("#64748B"));
        txtMessage.setText("Loading " + monthName(currentMonth) + " " + currentYear + "...");
    }

    private void showError(String message) {
        imgPayrollCalendar.setImageDrawable(null);
        txtMessage.setTextColor(Color.parseColor("#DC2626"));

        // A blank server message falls back to the generic text.
        if (message == null || message.trim().isEmpty()) {
            message = "Unable to load payroll calendar.";
        }

        txtMessage.setText(message.trim());
    }

    private String readResponseText(Response<ResponseBody> response) throws Exception {
        ResponseBody body;

        if (response.isSuccessful()) {
            body = response.body();
        } else {
            body = response.errorBody();
        }

        if (body == null) {
            return "";
        }

        // string() reads the whole body in one go and can throw, which the caller's catch handles.
        return body.string();
    }

    private String cleanText(String value) {
        // The literal text "null" is treated as empty, like null and blank values.
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "";
        }

        return value.trim();
    }

    private String monthName(int month) {
        // Months outside 1 to 12 give an empty name instead of an index error.
        if (month < 1 || month > 12) {
            return "";
        }

        return months[month - 1];
    }

    @Override
    protected void onDestroy() {
        // Cancelling here makes a late callback return at its isCanceled check instead of touching
        // views.
        if (calendarCall != null) {
            calendarCall.cancel();
        }

        if (generatedCalendarBitmap != null && !generatedCalendarBitmap.isRecycled()) {
            generatedCalendarBitmap.recycle();
            generatedCalendarBitmap = null;
        }

        super.onDestroy();
    }
}
