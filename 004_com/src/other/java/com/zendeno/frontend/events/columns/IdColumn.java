/*
 * Column showing each MethodInfo2's id as a string cell, 80 wide by preference, with alignment
 * value 2. It reports itself as an identifier column through isIdentifier, and its header is the
 * localized id label.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ContentElement;

public class IdColumn extends BaseColumn {
    public IdColumn() {
        super(FrontendMessages.getMessage("id.column"));
    }

    @Override
    public Object getValue(MethodInfo2 methodInfo) {
        return methodInfo.getId();
    }

    @Override
    public ContentElement getColumnType() {
        return ContentElement.STRING;
    }

    @Override
    public int getPreferredWidth() {
        return 80;
    }

    @Override
    public int getAlignment() {
        return 2;
    }

    @Override
    public boolean isIdentifier() {
        return true;
    }
}
