/*
 * Combo box offering every LivenessMode constant in declaration order, with typed helpers to read
 * and set the selected mode.
 */
package com.zendeno.frontend.history.combo;

import com.zendeno.core.comm.command.LivenessMode;

import javax.swing.JComboBox;

@SuppressWarnings("serial")
public class ModeComboBox extends JComboBox {
    public ModeComboBox() {
        super(LivenessMode.values());
    }

    public LivenessMode getMode() {
        return (LivenessMode)getSelectedItem();
    }

    public void setMode(LivenessMode mode) {
        setSelectedItem(mode);
    }

    /**
     * The label is whatever the selected mode's toString returns.
     */
    public String getSelectedLabel() {
        return getSelectedItem().toString();
    }
}
