package com.dorvizo.employee;

import androidx.appcompat.app.AppCompatActivity;

public class CustomerAgentReferralActivity extends AppCompatActivity {
}
