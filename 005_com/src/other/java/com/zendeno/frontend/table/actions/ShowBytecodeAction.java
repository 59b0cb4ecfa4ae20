/*
 * Toolbar action tied to one row data source. It asks the application instance to show bytecode
 * for that row's key, passing the row's display name, tooltip and data type along with the owning
 * view. It starts disabled, and nothing in this class enables it.
 */
package com.zendeno.frontend.table.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.classbrowser.Icons;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;

import java.awt.event.ActionEvent;

public class ShowBytecodeAction extends ToolbarAction {
    private ActiveViewHolder owner;
    private ColumnDataSource row;

    public ShowBytecodeAction(ActiveViewHolder owner, ColumnDataSource row) {
        this.owner = owner;
        this.row = row;
        setName4(FrontendMessages.getMessage("show.bytecode.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.bytecode.row.description"));
        putValue(SMALL_ICON, Icons.BYTECODE_ICON);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String key = row.getKey();
        // A null key does nothing; the row's values are read when the action fires.
        if (key != null) {
            FrontendApplication.getInstance().showBytecode(owner, key, row.getDisplayName(),
                    row.getTooltip(), row.getDataType());
        }
    }

}
