/*
 * An action bound to one GraphModel and one table row that opens the row's entry in a new window
 * when fired. It reads the row's getName3 value and, only if that is non-null, passes it to the
 * FrontendApplication singleton together with the row's description, path and item type.
 */
package com.zendeno.frontend.actions3;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.table.PanelInfo;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CollapseAction
        extends BaseAction {
    /**
     * Static, so the icon is loaded once and shared by every instance.
     */
    private final static Icon bytecodeIcon =
            FrontendUtil.loadImage("bytecode_16.png");

    private GraphModel window;
    private PanelInfo selectedRow;

    public CollapseAction(GraphModel window, PanelInfo row) {
        this.window = window;
        selectedRow = row;

        putValue("Name", "Show Bytecode");
        putValue("ShortDescription", "Show bytecode for the selected row");
        putValue("SmallIcon", bytecodeIcon);

        // Starts disabled, and nothing in this class enables it; the row is fixed here, so each
        // row needs its own instance.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        final String className = selectedRow.getName3();

        if (className != null) {
            FrontendApplication.getInstance().openSourceInNewWindow(window, className,
                    selectedRow.getDescription2(), selectedRow.getPath2(),
                    selectedRow.getItemType());
        }
    }
}
