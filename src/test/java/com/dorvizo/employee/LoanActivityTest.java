/*
 * Tests the loan screen. It waits until submit is enabled, taking that as the sign that loan data
 * has loaded, then checks the balance and the listed request text. It sets every spinner to
 * position 2, submits, and expects the list to reload with the new request first and the type
 * spinner reset. A second case empties the loan terms and expects a toast and a disabled submit.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoanActivityTest extends AppTest {

    @Test
    public void filedLoanShowsInTheListAfterTheReload() {
        loginEmployee("EMP-0001");
        LoanActivity loan = Robolectric.buildActivity(LoanActivity.class).setup().get();
        TextView requests = loan.findViewById(R.id.txtLoanRequests);
        waitUntil("the loans", () -> loan.findViewById(R.id.btnSubmitLoan).isEnabled());
        assertEquals("Loan Balance: ₱ 7,500.00", ((TextView) loan.findViewById(R.id.txtLoanBalance)).getText().toString());
        // All requests share one TextView as newline-separated fields, so the check matches on a
        // prefix.
        assertTrue(requests.getText().toString().startsWith("Salary Loan\nAmount: ₱10,000.00\nTerms: 12 months"));

        // Position 2 in type, amount, terms and reason gives the Emergency Loan, 10,000, 6 months
        // and Hospital bills values asserted below.
        for (int id : new int[]{R.id.spLoanType, R.id.spAmount, R.id.spTerms, R.id.spReason}) {
            ((Spinner) loan.findViewById(id)).setSelection(2);
        }
        loan.findViewById(R.id.btnSubmitLoan).performClick();

        // When the first line becomes Emergency Loan, the list has been reloaded with the new
        // request on top.
        waitUntil("the new request", () -> requests.getText().toString().startsWith("Emergency Loan"));
        assertEquals("Loan request submitted.", ShadowToast.getTextOfLatestToast());
        assertTrue(requests.getText().toString().startsWith(
                "Emergency Loan\nAmount: ₱10,000.00\nTerms: 6 months\nReason: Hospital bills\nStatus: PENDING"));
        // A type spinner back at position 0 shows the form was reset after the successful submit.
        assertEquals(0, ((Spinner) loan.findViewById(R.id.spLoanType)).getSelectedItemPosition());
    }

    @Test
    public void missingOptionsDisableSubmit() {
        server.list("loan_terms").asList().clear();
        loginEmployee("EMP-0001");
        LoanActivity loan = Robolectric.buildActivity(LoanActivity.class).setup().get();

        waitUntil("the loans", () -> "Some loan options are not available.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loan.findViewById(R.id.btnSubmitLoan).isEnabled());
    }
}
