/*
 * Starts the agent dashboard with no customer id and checks that it still opens, shows the
 * placeholder agent code and toasts that the customer id is missing.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AgentDashboardActivityTest extends WalletScreenTest {

    @Test
    public void oldScreenStillStartsAndAsksForItsCustomerId() {
        AgentDashboardActivity screen = Robolectric.buildActivity(AgentDashboardActivity.class).setup().get();

        assertEquals("Agent ID: --", text(screen, R.id.txtAgentCode));
        assertEquals("Customer ID is missing.", ShadowToast.getTextOfLatestToast());
    }
}
