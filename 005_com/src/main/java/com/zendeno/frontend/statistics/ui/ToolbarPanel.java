/*
 * Base class for statistics cards that carry an action button and can be switched on or off
 * through setActive.
 */
package com.zendeno.frontend.statistics.ui;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.ViewPanel;

import javax.swing.JButton;

public abstract class ToolbarPanel<F extends ActiveViewHolder> extends StatisticsPanel<F> {
    protected ToolbarPanel(ViewPanel<F> view) {
        super(view);
    }

    public abstract void setActive(boolean active);

    protected JButton createButton(ToolbarAction action, boolean compact) {
        // The compact flag is passed on, and every button made here is padded and made focusable,
        // whatever that flag says.
        JButton button = action.createButton(compact, true);
        ButtonBars.padButton(button, true);
        button.setFocusable(true);
        return button;
    }
}
