/*
 * Wraps one Runnable so every reported selection, including the one a spinner reports when first
 * laid out, triggers it; losing the selection does nothing.
 */
package com.dorvizo.employee;

import android.view.View;
import android.widget.AdapterView;

/** Runs the screen's filter again whenever a spinner's selection changes. */
public class HistorySpinnerListener implements AdapterView.OnItemSelectedListener {

    /**
     * Receives no position, so it must read the spinners itself.
     */
    private final Runnable onChange;

    public HistorySpinnerListener(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        onChange.run();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
