/*
 * Renders entries of the integration wizard list with the quick-search rendering of its superclass
 * and adds each IntegrationType's icon.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.zendeno.frontend.integration.IntegrationType;

import java.awt.Component;

import javax.swing.JList;

class WizardCellRenderer extends SearchListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The superclass sets the text and colours first, and the icon is then set on the same
        // component; a null value skips the icon step.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        IntegrationType type = (IntegrationType) value;
        if (type != null) {
            setIcon(type.getIcon());
        }
        return this;
    }
}
