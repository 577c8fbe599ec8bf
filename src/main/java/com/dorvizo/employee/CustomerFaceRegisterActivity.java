/*
 * Only two hooks of FaceLivenessActivity change: initializeSession sets the inherited token, and
 * enrollFace builds the upload from the authorization and image part the parent hands it.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * The customer's face registration: FaceLivenessActivity's guided capture, with the customer token
 * and the photo posted to register-face together with this device's id and name.
 */
public class CustomerFaceRegisterActivity extends FaceLivenessActivity {

    @Override
    protected void initializeSession() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Same lookup as the referral form: customer_token, then token, then an empty string.
        token = prefs.getString("customer_token", prefs.getString("token", ""));
    }

    @Override
    protected Call<ResponseBody> enrollFace(String authorization, MultipartBody.Part imagePart) {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        Map<String, RequestBody> data = new HashMap<>();
        // A missing device id or name is sent as an empty text part rather than left out.
        data.put("device_uuid", RequestBody.create(MediaType.parse("text/plain"), prefs.getString("device_uuid", "")));
        data.put("device_name", RequestBody.create(MediaType.parse("text/plain"), prefs.getString("device_name", "")));
        return mobileApi.registerCustomerFace(authorization, data, imagePart);
    }
}
