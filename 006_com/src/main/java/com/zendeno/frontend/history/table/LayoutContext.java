package com.zendeno.frontend.history.table;

/**
 * A column header value that carries its own tooltip; SortHeaderRenderer shows the value's text and
 * sets this tooltip on the header.
 */
public interface LayoutContext {

    public String getTooltipText();

}
