/*
 * Lists time periods as plain strings, using ItemListPanel's defaults and supplying only the
 * singular and plural names.
 */
package com.zendeno.frontend.panel;

public class TimePeriodAggregation extends ItemListPanel {
    public TimePeriodAggregation(String[] periods) {
        super(periods);
    }

    protected String pluralName() {
        return "time periods";
    }

    protected String singularName() {
        return "Time period";
    }
}
