/*
 * Takes a customer through joining the membership program. The membership dashboard first shows
 * the non-member panel. Joining shows a bronze welcome with three quests, and the start button
 * goes through the home screen, which forwards to the membership dashboard. That dashboard then
 * shows the level, XP progress, next level, referral count and quest list. A second join attempt
 * is refused with a toast.
 */
package com.dorvizo.employee;

import static com.dorvizo.employee.CustomerDashboardActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CustomerMembershipActivityTest extends AppTest {

    @Test
    public void joinsThenDashboardShowsLevelStatsAndQuests() {
        loginCustomer("CUST-0001");
        CustomerMembershipDashboardActivity before = Robolectric.buildActivity(CustomerMembershipDashboardActivity.class).setup().get();
        waitUntil("non-member panel", () -> before.findViewById(R.id.layoutNotMember).getVisibility() == View.VISIBLE);

        CustomerMembershipApplyActivity apply = Robolectric.buildActivity(CustomerMembershipApplyActivity.class).setup().get();
        apply.findViewById(R.id.btnJoinMembership).performClick();
        waitUntil("welcome", () -> "BRONZE MEMBER".equals(text(apply, R.id.txtSuccessMembershipName)));
        assertEquals("3 new quests unlocked!", text(apply, R.id.txtSuccessQuestCount));
        apply.findViewById(R.id.btnStartQuest).performClick();
        // The intent started by the apply screen is used to build the home screen, so any extra it
        // carries reaches the dashboard. The dashboard must then start the membership dashboard at
        // once.
        CustomerDashboardActivity home = Robolectric.buildActivity(CustomerDashboardActivity.class, shadowOf(apply).getNextStartedActivity()).setup().get();
        assertEquals(CustomerMembershipDashboardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        CustomerMembershipDashboardActivity dash = Robolectric.buildActivity(CustomerMembershipDashboardActivity.class).setup().get();
        waitUntil("member panel", () -> dash.findViewById(R.id.layoutMember).getVisibility() == View.VISIBLE);
        assertEquals("Bronze", text(dash, R.id.txtMembershipName));
        // XP is shown as current over the next level's threshold, here 100 of 500 toward Silver.
        assertEquals("100 / 500 XP", text(dash, R.id.txtCurrentXp));
        assertEquals("Silver", text(dash, R.id.txtNextLevelName));
        assertEquals("2", text(dash, R.id.txtReferralCount));
        // Two of the three quests count as complete, which matches the three items in the quest
        // list adapter.
        assertEquals("2/3 Completed", text(dash, R.id.txtQuestSummary));
        RecyclerView quests = dash.findViewById(R.id.rvQuests);
        assertEquals(3, quests.getAdapter().getItemCount());

        CustomerMembershipApplyActivity again = Robolectric.buildActivity(CustomerMembershipApplyActivity.class).setup().get();
        again.findViewById(R.id.btnJoinMembership).performClick();
        waitUntil("refusal", () -> "You are already a member.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
