/*
 * A ToggleButton whose checked-state changes can be vetoed by an optional Checker; with no checker
 * set, it acts as a plain ToggleButton.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class PreCheckToggleButton extends ToggleButton {

    public interface Checker {

        boolean check(PreCheckToggleButton buttonView, boolean isChecked);
    }

    private Checker checker;


    public PreCheckToggleButton(Context context) {
        this(context, null);
    }

    public PreCheckToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    public void setChecker(Checker checker) {
        this.checker = checker;
    }



    @Override
    public void setChecked(boolean checked) {
        // A rejected change is dropped, so no checked-change listener fires; user taps reach here
        // through toggle().
        if (checker == null || checker.check(this, checked)) {
            super.setChecked(checked);

        }
    }
}
