package com.dorvizo.employee;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients for the central account server and the current tenant's server.
 * Before any login both point at the server that the "dorvizo.server.url" setting names (this
 * machine by default); LoginActivity switches the tenant with setTenantBaseUrl and saves it as
 * "tenant_base_url", which a new process reads back.
 */
public final class ApiClient {

    private static String tenantBaseUrl;
    private static Context appContext;

    private ApiClient() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static String serverUrl() {
        return withSlash(System.getProperty("dorvizo.server.url",
                "http://localhost:" + System.getProperty("stub.port", "8480") + "/"));
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    private static Retrofit build(String baseUrl) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build();
    }

    public static Retrofit getClient() {
        return build(getBaseUrl());
    }

    public static Retrofit getCentralClient() {
        return build(serverUrl());
    }

    public static String getBaseUrl() {
        if (tenantBaseUrl == null && appContext != null) {
            String saved = appContext.getSharedPreferences("employee_app", Context.MODE_PRIVATE)
                    .getString("tenant_base_url", "");
            if (!saved.trim().isEmpty()) {
                setTenantBaseUrl(saved);
            }
        }
        return tenantBaseUrl != null ? tenantBaseUrl : serverUrl();
    }

    public static void setTenantBaseUrl(String baseUrl) {
        tenantBaseUrl = withSlash(baseUrl.trim());
    }
}
