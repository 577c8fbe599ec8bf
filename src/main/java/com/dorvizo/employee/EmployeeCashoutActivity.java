package com.dorvizo.employee;

public class EmployeeCashoutActivity extends CustomerCashoutActivity {
}
