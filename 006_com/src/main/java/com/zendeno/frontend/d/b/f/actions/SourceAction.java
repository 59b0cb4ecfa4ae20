/*
 * Toolbar action that reads the label, hint, unit and value type of the bound row when triggered
 * and passes them, together with the frame, to the application's openLocationReplacing call.
 */
package com.zendeno.frontend.d.b.f.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.history.table.ColumnInfo;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SourceAction extends ToolbarAction {
    private static final Icon sourceIcon = FrontendUtil.loadImage("source_16.png");

    private BaseFrame frontend;
    private ColumnInfo row;

    public SourceAction(BaseFrame frontend, ColumnInfo row) {
        this.frontend = frontend;
        this.row = row;
        putValue(NAME, "Show Source");
        putValue(SHORT_DESCRIPTION, "Show source code for the selected row");
        putValue(SMALL_ICON, sourceIcon);
        // The action is created disabled, and nothing in this class enables it, so it does nothing
        // until it is enabled from outside.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String label = row.getLabel();
        // A null label skips the call, so no location is opened for a row that has no label.
        if (label != null) {
            FrontendApplication.getInstance().openLocationReplacing(frontend, label, row.getHint(), row.getUnit(), row.getValueType());
        }
    }

}
