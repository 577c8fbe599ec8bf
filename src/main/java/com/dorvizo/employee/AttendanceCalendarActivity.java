/*
 * Renders one month of attendance as a calendar picture. Month and year spinners start at the
 * current date, and each change to a different value calls loadCalendar. loadCalendar cancels any
 * earlier request, clears the date map and fetches that month with the saved Bearer token. Entries
 * from the response are keyed by their "attendance_date". generateCalendarImage then fills an
 * off-screen seven-column grid with weekday headers, blank offset cells and one cell per day with
 * its mark, draws it into a bitmap at a fixed 1200 pixels wide and shows that bitmap in the
 * ImageView. txtMessage carries loading and error text and is cleared after a successful draw.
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
import android.widget.ImageButton;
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

public class AttendanceCalendarActivity extends AppCompatActivity {

    private Spinner spMonth;
    private Spinner spYear;
    private ImageView imgAttendanceCalendar;
    private TextView txtMessage;
    private ImageButton btnBack;

    private MobileApi mobileApi;
    /**
     * The request in flight, cancelled when a newer month is requested and in onDestroy.
     */
    private Call<ResponseBody> calendarCall;

    private String token = "";

    /**
     * Month is 1-based (1 to 12), while Calendar.MONTH and spinner positions are 0-based, hence
     * the +1 and -1 conversions wherever they meet.
     */
    private int selectedMonth;
    private int selectedYear;

    /**
     * Stays false while the spinners are being wired so that selection callbacks during setup do
     * not start requests.
     */
    private boolean selectorsReady = false;

    /**
     * Keys are "yyyy-MM-dd" strings as built in generateCalendarImage; a server date in any other
     * format is stored but never looked up.
     */
    private final HashMap<String, JSONObject> attendanceMap = new HashMap<>();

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

    /**
     * Nine years, from four before to four after the current year.
     */
    private final List<Integer> yearList = new ArrayList<>();
    /**
     * The bitmap currently shown; it is recycled before a replacement is made and in onDestroy.
     */
    private Bitmap generatedCalendarBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_calendar);

        initializeViews();
        initializeSession();
        initializeApi();
        // The selected month and year must be set before setupSelectors, which positions the
        // spinners from them.
        initializeDate();
        initializeListeners();
        setupSelectors();
    }

    private void initializeViews() {
        spMonth = findViewById(R.id.spMonth);
        spYear = findViewById(R.id.spYear);
        imgAttendanceCalendar = findViewById(R.id.imgAttendanceCalendar);
        txtMessage = findViewById(R.id.txtMessage);
        btnBack = findViewById(R.id.btnBack);
    }

    private void initializeSession() {
        SharedPreferences preferences = getSharedPreferences(
                "employee_app",
                MODE_PRIVATE
        );

        token = preferences.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeDate() {
        Calendar calendar = Calendar.getInstance();

        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        selectedYear = calendar.get(Calendar.YEAR);
    }

    private void initializeListeners() {
        btnBack.setOnClickListener(v -> finish());
    }

    private void setupSelectors() {
        // After both spinners are set up, one explicit loadCalendar performs the first fetch.
        selectorsReady = false;

        setupMonthSpinner();
        setupYearSpinner();

        selectorsReady = true;

        loadCalendar();
    }

    private void setupMonthSpinner() {
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                months
        );

        monthAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );

        spMonth.setAdapter(monthAdapter);
        // A selection callback that reports the month already held stops at the equality check
        // below, so it starts no second request.
        spMonth.setSelection(selectedMonth - 1, false);

        spMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                int newMonth = position + 1;

                if (newMonth == selectedMonth) {
                    return;
                }

                selectedMonth = newMonth;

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

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // With the current year as C, the list runs from C-4 to C+4, nine entries in all.
        for (int year = currentYear - 4; year <= currentYear + 4; year++) {
            yearList.add(year);
        }

        ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                yearList
        );

        yearAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );

        spYear.setAdapter(yearAdapter);

        int selectedIndex = yearList.indexOf(selectedYear);

        // When the selected year is not in the list, the first and oldest year is selected
        // instead.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        spYear.setSelection(selectedIndex, false);

        spYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                // The adapter holds Integer items, so the selected value comes back boxed and is
                // null-checked before unboxing.
                Integer selectedValue = (Integer) parent.getItemAtPosition(position);

                if (selectedValue == null) {
                    return;
                }

                int newYear = selectedValue;

                if (newYear == selectedYear) {
                    return;
                }

                selectedYear = newYear;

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
            showError("Session expired. Please log in again.");
            return;
        }

        if (calendarCall != null) {
            calendarCall.cancel();
        }

        // The old month's data and image are dropped before the request so they are not shown
        // while the new month loads.
        attendanceMap.clear();
        imgAttendanceCalendar.setImageDrawable(null);

        showLoading();

        calendarCall = mobileApi.getEmployeeAttendanceCalendar(
                "Bearer " + token.trim(),
                selectedMonth,
                selectedYear
        );

        calendarCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    String rawResponse = readResponseText(response);

                    // A 401 is checked before parsing, so the fixed session message shows even
                    // with a non-JSON error body.
                    if (response.code() == 401) {
                        showError("Session expired. Please log in again.");
                        return;
                    }

                    if (rawResponse == null || rawResponse.trim().isEmpty()) {
                        showError("Empty response from server.");
                        return;
                    }

                    JSONObject responseJson = new JSONObject(rawResponse);

                    if (!response.isSuccessful()) {
                        showError(responseJson.optString(
                                "message",
                                "Failed to load attendance calendar."
                        ));
                        return;
                    }

                    // Unlike the list screen, a reply without a "success" key is accepted; only an
                    // explicit false counts as failure.
                    if (responseJson.has("success")
                            && !responseJson.optBoolean("success", false)) {
                        showError(responseJson.optString(
                                "message",
                                "Failed to load attendance calendar."
                        ));
                        return;
                    }

                    parseCalendarResponse(responseJson);

                } catch (Exception e) {
                    showError("Unable to read attendance calendar.");
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                showError("Unable to connect to the server.");
            }
        });
    }

    /**
     * Picks the success body for 2xx replies and the error body otherwise; a missing body becomes
     * "", which the caller reports as empty.
     */
    private String readResponseText(
            Response<ResponseBody> response
    ) throws Exception {
        ResponseBody responseBody = response.isSuccessful()
                ? response.body()
                : response.errorBody();

        if (responseBody == null) {
            return "";
        }

        return responseBody.string();
    }

    private void parseCalendarResponse(JSONObject responseJson) {
        attendanceMap.clear();

        // "days" is preferred and "records" is the fallback. If both are absent the map stays
        // empty and the calendar is still drawn with plain day numbers.
        JSONArray days = responseJson.optJSONArray("days");

        if (days == null) {
            days = responseJson.optJSONArray("records");
        }

        if (days != null) {
            for (int index = 0; index < days.length(); index++) {
                JSONObject day = days.optJSONObject(index);

                if (day == null) {
                    continue;
                }

                // Entries with a blank or null date are dropped. A repeated date keeps the later
                // entry, because put overwrites the earlier one.
                String date = cleanText(day.optString("attendance_date"));

                if (!date.isEmpty()) {
                    attendanceMap.put(date, day);
                }
            }
        }

        generateCalendarImage();
        // Clearing the text removes the loading message once the image is in place.
        txtMessage.setText("");
    }

    private void generateCalendarImage() {
        LayoutInflater inflater = LayoutInflater.from(this);

        View calendarView = inflater.inflate(
                R.layout.layout_attendance_calendar_image,
                null,
                false
        );

        TextView txtMonth = calendarView.findViewById(R.id.imgTxtAttendanceMonth);
        GridLayout grid = calendarView.findViewById(R.id.imgAttendanceGrid);

        // For example, month 3 of year Y gives the title "MARCH Y".
        txtMonth.setText((monthName(selectedMonth) + " " + selectedYear).toUpperCase(Locale.US));

        grid.removeAllViews();
        // With seven columns the header row fills exactly one line, so the day cells fall under
        // their weekdays.
        grid.setColumnCount(7);

        drawGeneratedHeaders(grid);

        Calendar calendar = Calendar.getInstance();
        calendar.set(selectedYear, selectedMonth - 1, 1);

        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so the offset is 0 to 6; a month starting
        // on Wednesday (4) gets 3 blank cells, which matches the Sunday-first headers.
        int firstDayOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // getActualMaximum gives 28, 29, 30 or 31 for the chosen month and year, which covers
        // leap-year February.
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int index = 0; index < firstDayOffset; index++) {
            TextView cell = createGeneratedCell();
            cell.setText("");
            grid.addView(cell);
        }

        for (int day = 1; day <= daysInMonth; day++) {
            TextView cell = createGeneratedCell();

            // The key is zero-padded, e.g. day 5 of month 3 gives "Y-03-05" with a four-digit
            // year, and it must match the server's attendance_date exactly to find a record.
            String date = String.format(
                    Locale.US,
                    "%04d-%02d-%02d",
                    selectedYear,
                    selectedMonth,
                    day
            );

            JSONObject record = attendanceMap.get(date);
            String mark = "";

            if (record != null) {
                mark = cleanText(record.optString("mark"));
            }

            // A day without a mark shows only its number; otherwise the mark goes on a second line
            // under the number.
            if (mark.isEmpty()) {
                cell.setText(String.valueOf(day));
            } else {
                cell.setText(day + "\n" + mark);
            }

            applyMarkStyle(cell, mark);

            grid.addView(cell);
        }

        // Each cell is 158 pixels wide plus 2+2 margins, so seven cells take 7 × 162 = 1134
        // pixels, which fits inside this fixed width.
        int imageWidth = 1200;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                imageWidth,
                View.MeasureSpec.EXACTLY
        );

        // An UNSPECIFIED height lets the layout report its natural height, and that height becomes
        // the bitmap height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
        );

        calendarView.measure(widthSpec, heightSpec);

        int imageHeight = calendarView.getMeasuredHeight();

        // The inflated view is never attached to a window, so it has to be measured and laid out
        // by hand before it can be drawn.
        calendarView.layout(
                0,
                0,
                imageWidth,
                imageHeight
        );

        // The previous image's pixels are released before a new bitmap of the same kind is
        // allocated.
        if (generatedCalendarBitmap != null && !generatedCalendarBitmap.isRecycled()) {
            generatedCalendarBitmap.recycle();
        }

        generatedCalendarBitmap = Bitmap.createBitmap(
                imageWidth,
                imageHeight,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(generatedCalendarBitmap);
        // The white fill makes any area the layout leaves transparent come out white in the image.
        canvas.drawColor(Color.WHITE);

        calendarView.draw(canvas);

        imgAttendanceCalendar.setImageBitmap(generatedCalendarBitmap);
    }

    private void drawGeneratedHeaders(GridLayout grid) {
        String[] headers = {
                "SUN",
                "MON",
                "TUE",
                "WED",
                "THU",
                "FRI",
                "SAT"
        };

        for (String headerText : headers) {
            TextView header = createGeneratedCell();
            header.setText(headerText);
            header.setTextColor(Color.parseColor("#64748B"));
            // setTextSize without a unit uses scaled pixels, so headers are 8 sp against 10 sp for
            // day cells.
            header.setTextSize(8);
            header.setTypeface(null, Typeface.BOLD);
            grid.addView(header);
        }
    }

    private TextView createGeneratedCell() {
        TextView textView = new TextView(this);

        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();

        // These sizes are raw pixels, matched to the fixed 1200-pixel image width rather than to
        // screen density.
        int cellWidth = 158;
        int cellHeight = 105;

        layoutParams.width = cellWidth;
        layoutParams.height = cellHeight;
        layoutParams.setMargins(2, 3, 2, 3);

        textView.setLayoutParams(layoutParams);

        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(10);
        textView.setTextColor(Color.parseColor("#334155"));
        textView.setBackgroundColor(Color.parseColor("#F8FAFC"));
        textView.setPadding(2, 2, 2, 2);

        return textView;
    }

    private void applyMarkStyle(TextView textView, String mark) {
        // Marks are matched without regard to case, e.g. "present" falls under the "PRESENT" case.
        // Empty or unknown marks take the default, which restores the same text color that
        // createGeneratedCell sets.
        switch (mark.toUpperCase(Locale.US)) {
            case "H":
            case "HOLIDAY":
                textView.setTextColor(Color.parseColor("#D97706"));
                break;

            case "P":
            case "PRESENT":
            case "W":
            case "WO":
                textView.setTextColor(Color.parseColor("#16A34A"));
                break;

            case "A":
            case "ABSENT":
                textView.setTextColor(Color.parseColor("#DC2626"));
                break;

            case "L":
            case "LEAVE":
            case "LATE":
                textView.setTextColor(Color.parseColor("#2563EB"));
                break;

            default:
                textView.setTextColor(Color.parseColor("#334155"));
                break;
        }
    }

    private void showLoading() {
        txtMessage.setTextColor(Color.parseColor("#64748B"));
        // The title comes from the selected month and year, so it names the month being fetched.
        txtMessage.setText("Loading " + monthName(selectedMonth) + " " + selectedYear + "...");
    }

    private void showError(String message) {
        txtMessage.setTextColor(Color.parseColor("#DC2626"));
        txtMessage.setText(
                message == null || message.trim().isEmpty()
                        ? "Failed to load attendance calendar."
                        : message.trim()
        );
    }

    /**
     * Returns "" rather than a placeholder so the isEmpty checks on dates and marks can tell
     * missing values apart; literal "null" from a JSON null counts as missing.
     */
    private String cleanText(String value) {
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "";
        }

        return value.trim();
    }

    private String monthName(int month) {
        // Out-of-range months give "" instead of an array index error.
        if (month < 1 || month > 12) {
            return "";
        }

        return months[month - 1];
    }

    @Override
    protected void onDestroy() {
        if (calendarCall != null) {
            calendarCall.cancel();
        }

        // The bitmap is recycled and the field cleared so no later code can draw from released
        // pixels.
        if (generatedCalendarBitmap != null && !generatedCalendarBitmap.isRecycled()) {
            generatedCalendarBitmap.recycle();
            generatedCalendarBitmap = null;
        }

        super.onDestroy();
    }
}
