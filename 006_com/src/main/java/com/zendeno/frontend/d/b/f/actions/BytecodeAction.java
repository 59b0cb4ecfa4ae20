/*
 * Toolbar action that reads the label, hint, unit and value type of the bound row when triggered
 * and passes them, together with the frame, to the application's openLocation call.
 */
package com.zendeno.frontend.d.b.f.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.history.table.ColumnInfo;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class BytecodeAction extends ToolbarAction {
    private static final Icon bytecodeIcon = FrontendUtil.loadImage("bytecode_16.png");

    private BaseFrame frontend;
    private ColumnInfo row;

    public BytecodeAction(BaseFrame frontend, ColumnInfo row) {
        this.frontend = frontend;
        this.row = row;
        putValue(NAME, "Show Bytecode");
        putValue(SHORT_DESCRIPTION, "Show bytecode for the selected row");
        putValue(SMALL_ICON, bytecodeIcon);
        // The action is created disabled, and nothing in this class enables it, so it does nothing
        // until it is enabled from outside.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String label = row.getLabel();
        // A null label skips the call, so no location is opened for a row that has no label.
        if (label != null) {
            FrontendApplication.getInstance().openLocation(frontend, label, row.getHint(), row.getUnit(), row.getValueType());
        }
    }

}
