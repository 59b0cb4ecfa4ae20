/*
 * Column whose header is the localized transposed-header message and whose cell is the fixed
 * string "Value" for every row, whatever MethodInfo2 is passed in.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ContentElement;

public class ValueColumn extends BaseColumn {
    public ValueColumn() {
        super(FrontendMessages.getMessage("transposed.header.column"));
    }

    @Override
    public Object getValue(MethodInfo2 methodInfo) {
        return "Value";
    }

    @Override
    protected ContentElement getColumnType() {
        return ContentElement.STRING;
    }
}
