/*
 * Toolbar button labelled "Rename" with the shared rename icon; pressing it calls rename on the
 * comparison view given at construction.
 */
package com.zendeno.frontend.f.b.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.comparison.view.Comparison;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class RenameAction extends ToolbarAction {

    private Comparison view;
    /**
     * Static, so every instance shares one icon.
     */
    private static final Icon icon = IconLoader.RENAME_ICON;

    public RenameAction(Comparison view) {
        this.view = view;

        putValue(Action.NAME, "Rename");
        putValue(Action.SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.rename();
    }

}
