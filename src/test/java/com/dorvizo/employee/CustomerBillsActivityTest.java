/*
 * Checks the customer bills screen. The month, year and status spinners narrow the invoice list.
 * The first card's pay button opens a payment page and its download button opens a statement PDF,
 * and both are fetched from the server to check their content. A second test opens the screen
 * without logging in and expects the missing-token message in place of the list.
 */
package com.dorvizo.employee;

import static com.dorvizo.employee.CustomerDashboardActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CustomerBillsActivityTest extends AppTest {

    private CustomerBillsActivity screen;

    /**
     * Month is 1-based and is turned into a 0-based spinner index, so 2 selects the second entry.
     * The year is found by its text; if no entry matches, the year spinner keeps its current
     * selection. Status is a raw spinner index: in these tests 0 lists the overdue bill and 2
     * lists only paid ones.
     */
    private void filter(int month, String year, int status) {
        ((Spinner) screen.findViewById(R.id.spBillMonth)).setSelection(month - 1);
        Spinner years = screen.findViewById(R.id.spBillYear);
        for (int i = 0; i < years.getCount(); i++) {
            if (years.getItemAtPosition(i).equals(year)) years.setSelection(i);
        }
        ((Spinner) screen.findViewById(R.id.spBillStatus)).setSelection(status);
    }

    /**
     * Returns an empty string while the list has no cards. The waits below can then poll before
     * the reply arrives without a null or index error.
     */
    private String firstBill(int id) {
        LinearLayout list = screen.findViewById(R.id.invoiceWrap);
        return list.getChildCount() == 0 ? "" : text(list.getChildAt(0), id);
    }

    @Test
    public void filtersBillsAndOpensPaymentPageAndStatement() throws Exception {
        loginCustomer("CUST-0001");
        screen = Robolectric.buildActivity(CustomerBillsActivity.class).setup().get();

        filter(2, "2026", 0);
        waitUntil("February bill", () -> "INV-2026-0201".equals(firstBill(R.id.txtInvoiceNo)));
        assertEquals("OVERDUE", firstBill(R.id.txtStatus));
        filter(1, "2026", 2);
        waitUntil("January paid bill", () -> "PAID".equals(firstBill(R.id.txtStatus)));
        filter(2, "2026", 2);
        // February has no paid bill, so the list empties and the empty-state text appears instead.
        waitUntil("no paid bill in February", () -> "No bills found.".equals(text(screen, R.id.txtEmptyBills)));

        filter(12, "2026", 0);
        waitUntil("December bill", () -> "INV-2026-1201".equals(firstBill(R.id.txtInvoiceNo)));
        View card = ((LinearLayout) screen.findViewById(R.id.invoiceWrap)).getChildAt(0);
        card.findViewById(R.id.btnPay).performClick();
        // The payment URL ends in a numeric id (3 here), not the invoice number. The fetched page
        // is what names the invoice.
        Intent pay = waitForStarted(screen);
        assertEquals(server.baseUrl() + "customer/payment-methods/3", pay.getDataString());
        assertTrue(fetch(pay.getDataString()).contains("Pay INV-2026-1201"));

        card.findViewById(R.id.btnDownload).performClick();
        Intent soa = waitForStarted(screen);
        assertEquals(server.baseUrl() + "soa/download/INV-2026-1201.pdf", soa.getDataString());
        assertTrue(fetch(soa.getDataString()).startsWith("%PDF"));
    }

    @Test
    public void withoutTokenSaysTokenMissing() {
        screen = Robolectric.buildActivity(CustomerBillsActivity.class).setup().get();

        waitUntil("message", () -> "Login token is missing.".equals(text(screen, R.id.txtEmptyBills)));
    }

    /**
     * Decodes the body as ISO-8859-1, which maps every byte to one character. A binary PDF can
     * then be checked for its %PDF header without decoding errors.
     */
    private static String fetch(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
}
