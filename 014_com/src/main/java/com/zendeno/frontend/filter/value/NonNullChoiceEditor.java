/*
 * Match-filter panel that offers every Mode except NULL and NON_NULL, so null checks never appear
 * as choices.
 */
package com.zendeno.frontend.filter.value;

import java.util.EnumSet;

public class NonNullChoiceEditor extends AbstractMatchFilterPanel {

    public NonNullChoiceEditor(FilterHost host) {
        super(host);
    }

    @Override
    protected Mode[] modes() {
        return EnumSet.complementOf(EnumSet.of(Mode.NULL, Mode.NON_NULL)).toArray(new Mode[0]);
    }
    
}
