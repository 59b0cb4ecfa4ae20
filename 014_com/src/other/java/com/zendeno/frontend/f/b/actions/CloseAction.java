/*
 * Toolbar button labelled "Close" with the shared close icon; pressing it calls close on the
 * comparison view given at construction.
 */
package com.zendeno.frontend.f.b.actions;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.comparison.view.Comparison;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class CloseAction extends ToolbarAction {

    private Comparison view;
    /**
     * Static, so every instance shares one icon.
     */
    private static final Icon icon = IconLoader.CLOSE_ICON;

    public CloseAction(Comparison view) {
        this.view = view;

        putValue(Action.NAME, "Close");
        putValue(Action.SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.close();
    }

}
