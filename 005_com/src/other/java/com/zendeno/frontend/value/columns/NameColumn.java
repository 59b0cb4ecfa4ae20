/*
 * Column showing each ViewItem's name as a plain string, with a preferred width of 200 and the
 * maximum width inherited from BaseColumn.
 */
package com.zendeno.frontend.value.columns;

import com.welneria.framework.gui.Messages;
import com.zendeno.frontend.sections.mbean.views.value.ViewItem;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class NameColumn extends BaseColumn {
    public NameColumn() {
        super(Messages.getString("name.column"));
    }

    @Override
    public Object getValue(ViewItem rowObject) {
        return rowObject.getName();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    public int getPreferredWidth() {
        return 200;
    }
}
