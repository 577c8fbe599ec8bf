package com.dorvizo.employee;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * The employee's wallet history: CustomerHistoryActivity's screen and local filters with the
 * employee session token and the employee history path (no server-side filter, latest 100).
 */
public class EmployeeHistoryActivity extends CustomerHistoryActivity {

    @Override
    protected String tokenKey() {
        return "token";
    }

    @Override
    protected Call<ResponseBody> requestHistory(MobileApi api, String authorization) {
        return api.getEmployeeWalletHistory(authorization, null, null, 100);
    }
}
