package com.welneria.framework.gui;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Marks input components whose value is invalid, for the editors of one panel together.
 */
public class ValidationHelper {

    private final boolean markInvalid;
    private final boolean focusInvalid;
    private final Map<JComponent, String> invalid = new LinkedHashMap<>();

    /**
     * @param markInvalid  whether an invalid component gets the error outline
     * @param focusInvalid whether an invalid component requests the focus
     */
    public ValidationHelper(boolean markInvalid, boolean focusInvalid) {
        this.markInvalid = markInvalid;
        this.focusInvalid = focusInvalid;
    }

    /**
     * Records the component as valid (message null) or invalid with the message.
     */
    public void setValid(JComponent component, String message) {
        if (message == null) {
            invalid.remove(component);
        } else {
            invalid.put(component, message);
        }
        if (markInvalid) {
            component.putClientProperty("JComponent.outline", message == null ? null : "error");
            component.setToolTipText(message);
            Color background = message == null ? null : UIManager.getColor("Component.error.background");
            if (background != null) {
                component.setBackground(background);
            }
        }
        if (focusInvalid && message != null) {
            component.requestFocusInWindow();
        }
    }

    public boolean isValid() {
        return invalid.isEmpty();
    }
}
