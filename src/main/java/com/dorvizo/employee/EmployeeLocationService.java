package com.dorvizo.employee;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmployeeLocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
