/*
 * Opens the selected row's entry in the current window rather than a new one. The constructor
 * captures the GraphModel and the row. actionPerformed forwards the row's getName3, description,
 * path and item type to openSourceInCurrentWindow, and skips the call when getName3 is null.
 */
package com.zendeno.frontend.actions3;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.table.PanelInfo;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ExpandAction
        extends BaseAction {
    public ExpandAction(GraphModel window, PanelInfo row) {
        this.window = window;
        selectedRow = row;

        putValue("Name", "Show Source");
        putValue("ShortDescription", "Show source code for the selected row");
        putValue("SmallIcon", sourceIcon);

        // Starts disabled, and nothing in this class enables it.
        setEnabled(false);
    }

    /**
     * Static fields are initialised when the class is loaded, so this icon is already set when the
     * constructor above reads it.
     */
    private final static Icon sourceIcon =
            FrontendUtil.loadImage("source_16.png");

    private GraphModel window;
    private PanelInfo selectedRow;

    public void actionPerformed(ActionEvent e) {
        final String className = selectedRow.getName3();

        if (className != null) {
            FrontendApplication.getInstance().openSourceInCurrentWindow(window, className,
                    selectedRow.getDescription2(), selectedRow.getPath2(),
                    selectedRow.getItemType());
        }
    }

    public static interface SourceProvider {
        String getSource();
    }
}
