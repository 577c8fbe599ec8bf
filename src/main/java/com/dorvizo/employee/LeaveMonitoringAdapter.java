/*
 * Binds each leave application in a JSON array to a list row showing type, date range, day count
 * and a colour-coded status, and opens a details dialog when a row is tapped. The adapter keeps
 * the array it is given, not a copy, and getItemCount reads that array's current length. Holder
 * looks up the four text views once per inflated row, so binding only sets their text and colour.
 */
package com.dorvizo.employee;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveMonitoringAdapter extends RecyclerView.Adapter<LeaveMonitoringAdapter.Holder> {

    JSONArray rows;

    public LeaveMonitoringAdapter(JSONArray rows) {
        this.rows = rows;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_leave_monitoring, parent, false);

        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {

        try {

            // getJSONObject throws for an entry that is not an object, and the catch at the end of
            // the method then ends binding for that row.
            JSONObject row = rows.getJSONObject(position);

            // These defaults apply only when a key is missing; a key that is present with an empty
            // value gives an empty string.
            String leaveType = row.optString("leave_name", "Leave");
            String date = row.optString("date_from", "");
            String dateTo = row.optString("date_to", "");
            String days = row.optString("total_days", "0");

            String status = row.optString("status", "PENDING");

            h.txtLeaveType.setText(leaveType);

            // Both ends are always printed, so a one-day leave shows the same date twice.
            h.txtDate.setText(date + " - " + dateTo);

            h.txtDays.setText(days + " Day(s)");

            h.txtStatus.setText(status);

            // APPROVED, DECLINED and CANCELLED match without regard to case; every other status,
            // including PENDING and the missing-key default, is shown in yellow.
            if (status.equalsIgnoreCase("APPROVED"))
                h.txtStatus.setTextColor(Color.parseColor("#22C55E"));

            else if (status.equalsIgnoreCase("DECLINED"))
                h.txtStatus.setTextColor(Color.parseColor("#EF4444"));

            else if (status.equalsIgnoreCase("CANCELLED"))
                h.txtStatus.setTextColor(Color.parseColor("#94A3B8"));

            else
                h.txtStatus.setTextColor(Color.parseColor("#FACC15"));

            // The listener captures this row and the values just read; rebinding the holder sets a
            // new listener, so the dialog always describes the entry last bound to the row.
            h.itemView.setOnClickListener(v -> {

                String msg =
                        "Leave No: " + row.optString("leave_no", "-") + "\n\n" +
                        "Type: " + leaveType + "\n" +
                        "Date: " + date + " - " + dateTo + "\n" +
                        "Total Days: " + days + "\n\n" +
                        "Reason:\n" + row.optString("reason", "-") + "\n\n" +
                        "Status: " + status + "\n" +
                        "Remarks: " + row.optString("remarks", "-");

                new AlertDialog.Builder(v.getContext())
                        .setTitle("Leave Details")
                        .setMessage(msg)
                        .setPositiveButton("OK",null)
                        .show();

            });

        } catch(Exception e){}
    }

    @Override
    public int getItemCount() {
        return rows.length();
    }

    /**
     * Caches the four text views of one row so they are looked up only once, when the row is
     * inflated.
     */
    static class Holder extends RecyclerView.ViewHolder{

        TextView txtLeaveType;
        TextView txtDate;
        TextView txtDays;
        TextView txtStatus;

        Holder(View itemView){
            super(itemView);

            txtLeaveType = itemView.findViewById(R.id.txtLeaveType);
            txtDate = itemView.findViewById(R.id.txtDate);
            txtDays = itemView.findViewById(R.id.txtDays);
            txtStatus = itemView.findViewById(R.id.txtStatus);
        }

    }
}
