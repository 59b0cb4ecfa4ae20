/*
 * Column giving one sum, chosen by sumIndex, from the structure statistics at its index, as an
 * integer number. The header combines the probe name, the structure name and the localized sum
 * label, so sums of different structures get different headers. getValue casts the row to
 * MethodInfo2 and boxes the long sum.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ContentElement;

public class SumColumn extends IndexedColumn {
    private int sumIndex;

    public SumColumn(int index, String probeName, String structureName, int sumIndex) {
        super(index, probeName, structureName + " " + FrontendMessages.getMessage("sum.column"));
        this.sumIndex = sumIndex;
    }

    public Long getSum(MethodInfo2 info) {
        return getLongValue(info);
    }

    @Override
    protected long getLongValue(MethodInfo2 info) {
        return getStructure(info).getSum(sumIndex);
    }

    @Override
    public ContentElement getColumnType() {
        return ContentElement.INTEGER_NUMBER;
    }

    @Override
    public Object getValue(Object obj) {
        return getSum((MethodInfo2) obj);
    }
}
