package com.dorvizo.employee;

/** Reloads the bills whenever the month, year or status spinner changes. */
public class BillSpinnerListener extends HistorySpinnerListener {

    public BillSpinnerListener(Runnable onChange) {
        super(onChange);
    }
}
