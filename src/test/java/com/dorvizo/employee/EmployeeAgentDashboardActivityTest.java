/*
 * Tests the employee wallet dashboard. After login it shows the wallet and payout balances and a
 * greeting ending in the employee's first name. Each button, tab and nav item must open its wallet
 * screen. With an expired token the screen sends the user to login, clears the token and finishes
 * itself.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EmployeeAgentDashboardActivityTest extends WalletScreenTest {

    @Test
    public void showsBalancesAndOpensEachWalletScreen() {
        loginEmployee("EMP-0001");
        EmployeeAgentDashboardActivity dashboard = Robolectric.buildActivity(EmployeeAgentDashboardActivity.class).setup().get();

        // The payout balance is read without a wait of its own, so it must be filled by the time
        // the wallet balance is.
        waitUntil("balances", () -> text(dashboard, R.id.txtWalletBalance).equals("₱5,000.00"));
        assertEquals("₱1,200.00", text(dashboard, R.id.txtPayoutBalance));
        assertTrue(text(dashboard, R.id.txtHello).endsWith(", Juan"));

        // Parallel arrays: buttons[i] must start screens[i]. The referral, monitoring and history
        // tabs lead to the same activities as the matching nav entries.
        int[] buttons = {R.id.btnNotif, R.id.btnCashOut, R.id.btnSendMoney, R.id.btnTransfer, R.id.tabReferral,
                R.id.tabMonitoring, R.id.tabHistory, R.id.navReferral, R.id.navMonitoring, R.id.navHistory, R.id.navScan};
        Class<?>[] screens = {EmployeeMyQrActivity.class, EmployeeCashoutActivity.class, EmployeeSendMoneyActivity.class,
                EmployeePayoutActivity.class, CustomerAgentReferralActivity.class, EmployeeAgentMonitoringActivity.class,
                EmployeeHistoryActivity.class, CustomerAgentReferralActivity.class, EmployeeAgentMonitoringActivity.class,
                EmployeeHistoryActivity.class, EmployeeScanToPayActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            dashboard.findViewById(buttons[i]).performClick();
            // Each click's started intent is taken before the next click, so the arrays are
            // checked pair by pair.
            assertEquals(screens[i].getName(), waitForStarted(dashboard).getComponent().getClassName());
        }
    }

    @Test
    public void expiredSessionLogsOut() {
        prefs().edit().putString("token", "expired-token").commit();
        EmployeeAgentDashboardActivity dashboard = Robolectric.buildActivity(EmployeeAgentDashboardActivity.class).setup().get();

        assertEquals(LoginActivity.class.getName(), waitForStarted(dashboard).getComponent().getClassName());
        assertNull(prefs().getString("token", null));
        // Besides starting login, the dashboard must finish itself.
        assertTrue(dashboard.isFinishing());
    }
}
