/*
 * Range filter editor for numeric primitive types, with the value editor kind taken from the
 * panel's filter type.
 */
package com.zendeno.frontend.filter.range;

import com.zendeno.frontend.filter.range.value.NumberValueEditor;
import com.zendeno.frontend.filter.range.value.ValueEditor;

public class NumberFilterPanel extends RangeFilterEditor {

    public NumberFilterPanel (FilterType filterType, FilterHost host) {
        super(host, filterType);
    }

    @Override
    protected ValueEditor newValueEditor() {
        return new NumberValueEditor(getFilterType());
    }

}
