/*
 * A switch that tells its check listener only about toggles. setChecked unregisters the listener
 * before changing state, while toggle first registers the remembered checkedListener again.
 * checkedListener keeps the last non-null listener given to setListener or
 * setOnCheckedChangeListener.
 */
package com.quaronor.rancher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.kyleduo.switchbutton.SwitchButton;

public class BFSwitchButton extends SwitchButton {
    public CompoundButton.OnCheckedChangeListener checkedListener;

    public BFSwitchButton(Context context) {
        super(context);
    }

    public BFSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BFSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCheckedInternal(boolean checked, boolean suppressListener) {
        // Registering null through the override below leaves checkedListener in place, so a later
        // unsuppressed call can restore it.
        setOnCheckedChangeListener(suppressListener ? null : checkedListener);
        super.setChecked(checked);
    }

    @Override
    public void setChecked(boolean checked) {
        setCheckedInternal(checked, true);
    }

    /**
     * Only stores the listener; it is registered on the next toggle, or on a setCheckedInternal
     * call with suppressListener false.
     */
    public void setListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Null unregisters the listener but keeps checkedListener, which the next toggle registers
        // again.
        if (listener != null) {
            this.checkedListener = listener;
        }
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void toggle() {
        // User toggles pass suppressListener=false, re-registering checkedListener before the state
        // flips.
        setCheckedInternal(!isChecked(), false);
    }
}
