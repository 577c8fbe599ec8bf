package com.dorvizo.employee;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * The employee's cash-out: CustomerCashoutActivity's screen with the employee session token and the
 * employee channel and cash-out paths.
 */
public class EmployeeCashoutActivity extends CustomerCashoutActivity {

    @Override
    protected String tokenKey() {
        return "token";
    }

    @Override
    protected Call<ResponseBody> requestChannels(MobileApi api, String authorization) {
        return api.getEmployeeCashoutChannels(authorization);
    }

    @Override
    protected Call<ResponseBody> requestCashout(MobileApi api, String authorization, Map<String, Object> body) {
        return api.submitEmployeeCashout(authorization, body);
    }
}
