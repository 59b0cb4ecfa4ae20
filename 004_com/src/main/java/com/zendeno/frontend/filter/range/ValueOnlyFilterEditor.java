/*
 * Value filter panel that offers every input type except NULL and NON_NULL, so a concrete value is
 * always chosen.
 */
package com.zendeno.frontend.filter.range;

import java.util.EnumSet;

public class ValueOnlyFilterEditor extends ValueFilterPanel {
    public ValueOnlyFilterEditor(FilterHost filterHost) {
        super(filterHost);
    }

    @Override
    protected InputType[] inputTypes() {
        return EnumSet.complementOf(EnumSet.of(InputType.NULL, InputType.NON_NULL)).toArray(new InputType[0]);
    }
}
