/*
 * Toolbar action tied to one row data source. It asks the application instance to show source for
 * that row's key, passing the row's display name, tooltip and data type along with the owning
 * view. It has a keyboard shortcut and starts disabled, and nothing in this class enables it.
 */
package com.zendeno.frontend.table.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.classbrowser.Icons;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;
import com.zendeno.frontend.menu.display.keys.bindings.SourceActionKeys;

import java.awt.event.ActionEvent;

public class ShowSourceAction extends ToolbarAction {
    private ActiveViewHolder owner;
    private ColumnDataSource row;

    public ShowSourceAction(ActiveViewHolder owner, ColumnDataSource row) {
        this.owner = owner;
        this.row = row;
        setName4(FrontendMessages.getMessage("show.source.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.source.row.description"));
        putValue(SMALL_ICON, Icons.SOURCE_ICON);
        putValue(ACCELERATOR_KEY, SourceActionKeys.SHOW_SOURCE_KEY);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String key = row.getKey();
        // Without a key, nothing happens; the row's values are read when the action fires, not
        // when it is built.
        if (key != null) {
            FrontendApplication.getInstance().showSource(owner, key, row.getDisplayName(),
                    row.getTooltip(), row.getDataType());
        }
    }

}
