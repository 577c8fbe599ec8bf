/*
 * Covers signing the service agreement on its own screen. The contract first shows as unsigned,
 * and agreeing without a drawn signature is refused. After one stroke on the signature pad, the
 * status changes to signed and the server records the signer's name. The view-PDF button then
 * opens the stored contract file, which is fetched to check that it is a PDF naming the signer.
 * Without a login, the screen only shows a missing-token toast.
 */
package com.dorvizo.employee;

import static com.dorvizo.employee.CustomerDashboardActivityTest.sign;
import static com.dorvizo.employee.CustomerDashboardActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CustomerContractActivityTest extends AppTest {

    @Test
    public void signsContractThenShowsSignedDateAndOpensPdf() throws Exception {
        loginCustomer("CUST-0001");
        CustomerContractActivity screen = Robolectric.buildActivity(CustomerContractActivity.class).setup().get();
        waitUntil("unsigned contract", () -> "Unsigned".equals(text(screen, R.id.txtStatus)));
        assertEquals("Service Agreement", text(screen, R.id.txtTitle));

        // Ticking the agreement box alone is not enough; the toast shows that the signature is
        // checked next.
        screen.findViewById(R.id.chkAgree).performClick();
        screen.findViewById(R.id.btnAgree).performClick();
        assertEquals("Please draw your signature first.", ShadowToast.getTextOfLatestToast());

        // The drawable pad is the first child of the signature box, so the stroke goes to it
        // rather than to the container.
        sign(((ViewGroup) screen.findViewById(R.id.signatureBox)).getChildAt(0));
        screen.findViewById(R.id.btnAgree).performClick();
        waitUntil("signed contract", () -> "Signed".equals(text(screen, R.id.txtStatus)));
        assertTrue(text(screen, R.id.txtSignedText).contains("Signed at: 20"));
        assertEquals("Ana Garcia", server.find("contracts", "customer_no", "CUST-0001").get("signed_by_name").getAsString());

        screen.findViewById(R.id.btnViewPdf).performClick();
        Intent view = waitForStarted(screen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "storage/contracts/CONTRACT-CUST-0001.pdf", view.getDataString());
        // ISO-8859-1 keeps each PDF byte as one character, so both the header and the signer text
        // inside the file can be matched as strings.
        String pdf = new String(new URL(view.getDataString()).openStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Signed by Ana Garcia"));
    }

    @Test
    public void withoutTokenSaysTokenMissing() {
        Robolectric.buildActivity(CustomerContractActivity.class).setup();

        assertEquals("Login token is missing.", ShadowToast.getTextOfLatestToast());
    }
}
