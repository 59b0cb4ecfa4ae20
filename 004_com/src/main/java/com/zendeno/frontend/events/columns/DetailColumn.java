/*
 * Flexible string column showing each MethodInfo2's detail text, 400 wide by preference, with
 * weight -1, the same weight ArgumentColumn gives text structures.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.display.base.table.ContentElement;

public class DetailColumn extends BaseColumn {
    public DetailColumn(String name) {
        super(name);
        setFlexible(true);
    }

    @Override
    public Object getValue(MethodInfo2 methodInfo) {
        return methodInfo.getDetail();
    }

    @Override
    public ContentElement getColumnType() {
        return ContentElement.STRING;
    }

    @Override
    public int getPreferredWidth() {
        return 400;
    }

    @Override
    protected int getWeight() {
        return -1;
    }

}
