package com.dorvizo.employee;

public class EmployeeHistoryActivity extends CustomerHistoryActivity {
}
