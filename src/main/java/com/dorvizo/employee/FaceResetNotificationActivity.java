/*
 * Screen that offers face registration. Back and "later" simply close it, while the register
 * button opens CustomerFaceRegisterActivity and closes this screen.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class FaceResetNotificationActivity extends AppCompatActivity {
    Button btnBack, btnRegisterFace, btnLater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_reset_notification);

        bindViews();
        setupClicks();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        btnRegisterFace = findViewById(R.id.btnRegisterFace);
        btnLater = findViewById(R.id.btnLater);
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());

        btnLater.setOnClickListener(v -> finish());

        btnRegisterFace.setOnClickListener(v -> {
            Intent intent = new Intent(this, CustomerFaceRegisterActivity.class);
            startActivity(intent);
            // Finishing here means returning from registration skips past this screen.
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // Pressing back only closes this screen, the same as btnBack and btnLater.
        finish();
    }
}
