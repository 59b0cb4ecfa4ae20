/*
 * Combo box offering every LivenessMode constant, with typed access to the selection and a helper
 * that places the box in a panel.
 */
package com.zendeno.frontend.liveness;

import com.welneria.framework.gui.HeaderTooltip;
import com.welneria.framework.gui.SpinnerFactory;
import com.zendeno.core.data.memory.LivenessMode;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class LivenessChooser extends JComboBox<LivenessMode> {

    public static final String NAME = "livenessChooser";
    private static final String MEMORY_TIP = "zendeno.memory";

    public LivenessChooser() {
        super(LivenessMode.values());
        setName(NAME);
    }

    public LivenessMode getLiveness() {
        return (LivenessMode) getSelectedItem();
    }

    public void setLiveness(LivenessMode liveness) {
        setSelectedItem(liveness);
    }

    /**
     * Adds the chooser with the growx constraint and a header tooltip built from the localized
     * more-modes message and the MEMORY_TIP key.
     */
    public void addToPanel(JPanel panel) {
        SpinnerFactory.addComponent(this, "growx", panel, HeaderTooltip.create(FrontendMessages.getMessage("liveness.modes.more"), MEMORY_TIP));
    }
}
