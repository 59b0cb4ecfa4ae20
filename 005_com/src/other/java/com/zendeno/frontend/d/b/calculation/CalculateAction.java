/*
 * Toolbar action that takes its name, tooltip and toolbar text from a text provider and runs the
 * provider's calculation when clicked.
 */
package com.zendeno.frontend.d.b.calculation;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.statistics.ui.CalculateTextProvider;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CalculateAction extends ToolbarAction {

    private final static Icon smallIcon = DialogUtil.loadIcon("calculate_16.png");
    private final static Icon largeIcon = DialogUtil.loadIcon("calculate_24.png");

    private CalculateTextProvider source;

    public CalculateAction(CalculateTextProvider source) {
        this.source = source;
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        refresh();
    }

    /**
     * Re-reads all three texts from the provider; the constructor calls it once, and any later
     * wording change needs another call.
     */
    public void refresh() {
        setActionName(source.getActionName());
        putValue(SHORT_DESCRIPTION, source.getActionDescription());
        setToolbarText(source.getToolbarText());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        source.calculate();
    }
}
