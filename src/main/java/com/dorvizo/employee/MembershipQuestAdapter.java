/*
 * Shows a list of MembershipQuest items as rows with a name, description, clamped progress bar,
 * reward label, status text and a claim button. Each bind first resets the button, then sets it by
 * the quest's flags: claimable wins over completed, which wins over in progress. A claim tap
 * checks the item is still claimable and bound, flips its flags to completed and rebinds that row,
 * so the row redraws as completed.
 */
package com.dorvizo.employee;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

public class MembershipQuestAdapter extends RecyclerView.Adapter<MembershipQuestAdapter.ViewHolder> {

    private final Context context;
    private final List<MembershipQuest> questList;
    /**
     * Groups thousands and keeps at most two decimals, for example 1234.5 as "1,234.5" and 10.0 as
     * "10".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.##");

    public MembershipQuestAdapter(Context context, List<MembershipQuest> questList) {
        this.context = context;
        // The list is held by reference, so the caller's later changes show up only after a notify
        // call.
        this.questList = questList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_membership_quest, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MembershipQuest quest = questList.get(position);

        holder.txtQuestName.setText(safeText(quest.questName));
        holder.txtQuestDescription.setText(safeText(quest.questDescription));

        // The bar's maximum is at least 1 and progress is never negative; for example
        // requiredValue 0 and currentValue 3 give a maximum of 1 and a full bar, while the text
        // still reads "3 / 0".
        int required = Math.max(quest.requiredValue, 1);
        int progress = Math.max(quest.currentValue, 0);

        holder.txtProgress.setText(progress + " / " + quest.requiredValue);
        holder.progressBar.setMax(required);
        // Progress above the maximum is capped for the bar only, so 12 of 10 shows a full bar next
        // to "12 / 10".
        holder.progressBar.setProgress(Math.min(progress, required));

        holder.txtReward.setText(buildReward(quest));

        // Recycled rows keep the previous item's listener and enabled state, so the button is
        // reset to a disabled, faded look before the branches below.
        holder.btnClaim.setVisibility(View.VISIBLE);
        holder.btnClaim.setOnClickListener(null);
        holder.btnClaim.setEnabled(false);
        holder.btnClaim.setClickable(false);
        holder.btnClaim.setAlpha(0.65f);

        // Checked before completed, so an item with both flags set shows as ready to claim.
        if (quest.claimable) {
            holder.txtStatus.setText("Ready to Claim");
            holder.txtStatus.setTextColor(Color.parseColor("#16A34A"));

            holder.btnClaim.setText("Claim");
            holder.btnClaim.setEnabled(true);
            holder.btnClaim.setClickable(true);
            holder.btnClaim.setAlpha(1f);
            // The position is read at click time, since the row's adapter position can shift after
            // it was bound.
            holder.btnClaim.setOnClickListener(v -> claimQuest(quest, holder.getBindingAdapterPosition()));

        } else if (quest.completed) {
            holder.txtStatus.setText("Completed");
            holder.txtStatus.setTextColor(Color.parseColor("#16A34A"));

            holder.btnClaim.setText("Completed");

        } else {
            holder.txtStatus.setText("In Progress");
            holder.txtStatus.setTextColor(Color.parseColor("#F59E0B"));

            holder.btnClaim.setText("Incomplete");
        }
    }

    private void claimQuest(MembershipQuest quest, int position) {
        // A second tap finds claimable already false and does nothing; NO_POSITION means the
        // holder is no longer bound to an item.
        if (!quest.claimable || position == RecyclerView.NO_POSITION) {
            return;
        }

        // Only the local item state changes here.
        quest.claimable = false;
        quest.completed = true;

        // Rebinding runs onBindViewHolder again, which now takes the completed branch and disables
        // the button.
        notifyItemChanged(position);

        Toast.makeText(context, "Quest reward claimed.", Toast.LENGTH_SHORT).show();
    }

    private String buildReward(MembershipQuest quest) {
        // Matching ignores case and surrounding spaces; a null type falls to the default branch.
        String rewardType = quest.rewardType == null ? "" : quest.rewardType.trim().toLowerCase();

        switch (rewardType) {
            case "xp":
                // The cast drops decimals, so 12.9 shows as "+12 XP"; points are shown the same
                // way.
                return "+" + (int) quest.rewardValue + " XP";

            case "points":
                return "+" + (int) quest.rewardValue + " Points";

            case "wallet":
                return "₱" + moneyFormat.format(quest.rewardValue);

            case "discount":
                return moneyFormat.format(quest.rewardValue) + "% Discount";

            default:
                // An unknown type shows only the formatted number, with no unit.
                return moneyFormat.format(quest.rewardValue);
        }
    }

    private String safeText(String value) {
        return value == null ? "" : value;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return questList == null ? 0 : questList.size();
    }

    /**
     * Looks up the row's views once when the row is inflated, so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtQuestName;
        TextView txtQuestDescription;
        TextView txtProgress;
        TextView txtReward;
        TextView txtStatus;
        ProgressBar progressBar;
        Button btnClaim;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtQuestName = itemView.findViewById(R.id.txtQuestName);
            txtQuestDescription = itemView.findViewById(R.id.txtQuestDescription);
            txtProgress = itemView.findViewById(R.id.txtProgress);
            txtReward = itemView.findViewById(R.id.txtReward);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            progressBar = itemView.findViewById(R.id.progressQuest);
            btnClaim = itemView.findViewById(R.id.btnClaim);
        }
    }
}
