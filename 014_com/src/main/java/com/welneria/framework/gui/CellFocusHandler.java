/*
 * Temporarily disables the enabled input controls beneath a root Swing component and later
 * re-enables exactly those. disable walks the tree from the root, switching off each matching
 * control and recording it, and restore switches the recorded ones back on, so calls pair as
 * disable then restore.
 */
package com.welneria.framework.gui;

import com.welneria.framework.wizard.WizardMarker;
import com.google.common.base.Objects;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

public class CellFocusHandler {
    public static final String EXCLUDE_PROPERTY = "excludeFromDisabled";
    public static final String STOP_PROPAGATION_PROPERTY = "stopPropagationOnDisable";

    /**
     * Shared by every instance and true only while a setEnabled(false) call made by
     * disableRecursive is running, so code reacting to that change can check isDisabling().
     */
    private static boolean disabling;
    public static boolean isDisabling() {
        return disabling;
    }
    public static <T extends JComponent> T excludeFromDisable(T c) {
        ((JComponent) c).putClientProperty(EXCLUDE_PROPERTY, true);
        return c;
    }
    public static <T extends JComponent> T stopPropagationOnDisable(T c) {
        ((JComponent) c).putClientProperty(STOP_PROPAGATION_PROPERTY, true);
        return c;
    }

    private JComponent root;
    private List<JComponent> disabledComponents = new ArrayList<>();

    public CellFocusHandler(JComponent root) {
        this.root = root;
    }

    public void disable() {
        disableRecursive(root);
    }

    private void disableRecursive(JComponent parent) {
        if (isExcluded(parent)) return;
        for (Component c : parent.getComponents()) {
            if (!(c instanceof JComponent)) continue;
            JComponent jc = (JComponent) c;
            // A matching control is disabled and not descended into. A non-match, or a match that
            // is already disabled, is not recorded and its children are searched instead, so
            // restore never enables something this pass did not turn off.
            if (isDisableTarget(jc) && jc.isEnabled()) {
                try {
                    // The finally clears the flag even if setEnabled throws, and in that case the
                    // control is not recorded.
                    disabling = true;
                    jc.setEnabled(false);
                } finally {
                    disabling = false;
                }
                disabledComponents.add(jc);
            } else {
                disableRecursive(jc);
            }
        }
    }

    private boolean isDisableTarget(JComponent c) {
        return !isExcluded(c) && (
            (c instanceof JTextField && ((JTextField) c).isEditable())
            || c instanceof AbstractButton
            || c instanceof JComboBox
            || c instanceof JTree
            || c instanceof WizardMarker
            || c instanceof JSpinner
        );
    }

    /**
     * The property counts only when it holds Boolean.TRUE, and null or any other value does not. A
     * JTable is always excluded, and an excluded component's whole subtree is skipped.
     */
    private boolean isExcluded(JComponent c) {
        return Objects.equal(Boolean.TRUE, c.getClientProperty(EXCLUDE_PROPERTY))
            || c instanceof JTable;
    }

    public void restore() {
        for (JComponent c : disabledComponents) {
            c.setEnabled(true);
        }
        disabledComponents.clear();
    }
}
