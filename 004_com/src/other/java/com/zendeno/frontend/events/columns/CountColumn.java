/*
 * Column giving the count from the structure statistics at its index, as an integer number.
 * getValue, getCount and getLongValue all read the same count through readCount, and getCount
 * boxes it to Long. The header is the probe name followed by the localized count label.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ContentElement;

public class CountColumn extends IndexedColumn {
    public CountColumn(int index, String probeName) {
        super(index, probeName, FrontendMessages.getMessage("count.column"));
    }

    public Long getCount(MethodInfo2 info) {
        return readCount(info);
    }

    @Override
    protected long getLongValue(MethodInfo2 info) {
        return readCount(info);
    }

    private long readCount(MethodInfo2 info) {
        return getStructure(info).getCount();
    }

    @Override
    public ContentElement getColumnType() {
        return ContentElement.INTEGER_NUMBER;
    }

    @Override
    public Object getValue(Object obj) {
        return getCount((MethodInfo2) obj);
    }
}
