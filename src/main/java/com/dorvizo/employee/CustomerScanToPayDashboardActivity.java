/*
 * Shows the scan-to-pay hub, whose three cards open the QR scanner, the customer's own QR, and
 * scheduled payments. Each tap first plays a short press animation, and the target screen starts
 * only when the animation ends. If the start fails, a toast reports that the feature is not
 * available.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class CustomerScanToPayDashboardActivity extends AppCompatActivity {

    private LinearLayout cardScanQr;
    private LinearLayout cardMyQr;
    private LinearLayout cardScheduledPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_scan_to_pay_dashboard);

        bindViews();
        setupClicks();
    }

    private void bindViews() {
        cardScanQr = findViewById(R.id.cardScanQr);
        cardMyQr = findViewById(R.id.cardMyQr);
        cardScheduledPayment = findViewById(R.id.cardScheduledPayment);
    }

    /**
     * startActivity throws ActivityNotFoundException when the target is not declared in the
     * manifest. Each card catches this and shows a short toast instead of crashing.
     */
    private void setupClicks() {
        cardScanQr.setOnClickListener(v -> animateCard(v, () -> {
            try {
                startActivity(new Intent(CustomerScanToPayDashboardActivity.this, CustomerScanQrActivity.class));
            } catch (Exception e) {
                Toast.makeText(CustomerScanToPayDashboardActivity.this, "QR scanner is not available yet.", Toast.LENGTH_SHORT).show();
            }
        }));

        cardMyQr.setOnClickListener(v -> animateCard(v, () -> {
            try {
                startActivity(new Intent(CustomerScanToPayDashboardActivity.this, CustomerMyQrActivity.class));
            } catch (Exception e) {
                Toast.makeText(CustomerScanToPayDashboardActivity.this, "My QR is not available yet.", Toast.LENGTH_SHORT).show();
            }
        }));

        cardScheduledPayment.setOnClickListener(v -> animateCard(v, () -> {
            try {
                startActivity(new Intent(CustomerScanToPayDashboardActivity.this, CustomerScheduledPaymentActivity.class));
            } catch (Exception e) {
                Toast.makeText(CustomerScanToPayDashboardActivity.this, "Scheduled Payment is not available yet.", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Shrinks the card to 97% scale and 85% alpha over 90 ms, then restores it over 130 ms. The
     * action runs only when the second phase ends, so navigation begins about 220 ms after the
     * tap.
     */
    private void animateCard(View view, Runnable action) {
        view.animate()
                .scaleX(0.97f)
                .scaleY(0.97f)
                .alpha(0.85f)
                .setDuration(90)
                .withEndAction(() ->
                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .alpha(1f)
                                .setDuration(130)
                                .withEndAction(action)
                                .start()
                )
                .start();
    }
}
