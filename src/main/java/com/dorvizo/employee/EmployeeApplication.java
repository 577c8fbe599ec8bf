package com.dorvizo.employee;

import android.app.Application;

/**
 * The app's process. It hands ApiClient the application context, so that after a restart the
 * client finds the tenant server that LoginActivity saved.
 */
public class EmployeeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
    }
}
