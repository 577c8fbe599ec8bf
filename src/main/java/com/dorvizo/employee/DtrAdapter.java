/*
 * Shows a list of attendance rows in a RecyclerView: onCreateViewHolder inflates one item layout
 * per holder, the holder looks up its six text views once, and onBindViewHolder copies the
 * DtrModel at each position into them. The constructor keeps the caller's list itself, not a copy,
 * so later changes to that list appear only after the adapter is notified.
 */
package com.dorvizo.employee;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DtrAdapter extends RecyclerView.Adapter<DtrAdapter.ViewHolder> {

    /**
     * The caller's list, held by reference. Both getItemCount and binding read it, so it must not
     * be null.
     */
    ArrayList<DtrModel> list;

    public DtrAdapter(ArrayList<DtrModel> list){
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dtr,parent,false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,int position){

        DtrModel row = list.get(position);

        holder.txtDate.setText(row.attendanceDate);
        holder.txtTimeIn.setText(row.timeIn);
        holder.txtTimeOut.setText(row.timeOut);

        // Minutes are ints, so a value of 15 shows as "15 mins". The date, time and status strings
        // are set as they are.
        holder.txtLate.setText(row.lateMinutes + " mins");
        holder.txtOt.setText(row.overtimeMinutes + " mins");
        holder.txtStatus.setText(row.status);

    }

    @Override
    public int getItemCount(){
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        TextView txtDate,txtTimeIn,txtTimeOut,txtLate,txtOt,txtStatus;

        public ViewHolder(View itemView){

            super(itemView);

            txtDate = itemView.findViewById(R.id.txtDate);
            txtTimeIn = itemView.findViewById(R.id.txtTimeIn);
            txtTimeOut = itemView.findViewById(R.id.txtTimeOut);

            txtLate = itemView.findViewById(R.id.txtLate);
            txtOt = itemView.findViewById(R.id.txtOt);
            txtStatus = itemView.findViewById(R.id.txtStatus);

        }

    }

}
