/*
 * Contract for row filters: a test predicate, an equivalence check, a callback, copying, and three
 * label parts. The default methods join the column title and value text into descriptions and an
 * HTML export item.
 */
package com.zendeno.frontend.filter;

import com.zendeno.frontend.d.display.ItemDescriptor;

public interface Filter<T> extends Cloneable {
    public boolean test(T row);

    public boolean isEquivalent(Filter<T> existingFilter);

    public void runCallback();

    public Filter<T> copy();

    public String columnTitle();

    public String valueText();

    public String expressionText();

    public default String getDescription() {
        String value = valueText();
        // A null valueText leaves only the column title, with no trailing space.
        return columnTitle() + (value != null ? " " + value : "");
    }

    public default String getDescriptionForTagLabel() {
        return getDescription();
    }

    /**
     * Helper for generating the HTML export.
     */
    public default ItemDescriptor createHtmlExportParameter() {
        // Column title, expression text and value text go into the descriptor in that order.
        return new ItemDescriptor(columnTitle(), expressionText(), valueText());
    }
}
