package com.welneria.framework.gui;

import javax.swing.Action;
import javax.swing.JMenuItem;

@SuppressWarnings("serial")
public class NoTooltipMenuItem extends JMenuItem {

    /**
     * Menu item built from an action, with the tooltip that action would give it removed.
     */
    public NoTooltipMenuItem(Action action) {
        super(action);
        
        // This seems to stop the tooltip from appearing
        setToolTipText(null);
    }

}
