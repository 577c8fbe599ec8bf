package com.dorvizo.employee;

public class CustomerFaceRegisterActivity extends FaceLivenessActivity {
}
