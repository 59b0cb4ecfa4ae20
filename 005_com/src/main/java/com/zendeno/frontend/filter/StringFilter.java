/*
 * Pattern filter on one column's text. It compiles in its constructor once the column is stored.
 * The column decides whether only exact matches are allowed and whether styled text is converted
 * before matching. Labels and equivalence come from the column.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.listener.FilterOptions;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;

public class StringFilter<T> extends AbstractStringFilter<T> implements ColumnFilter<T> {

    private ColumnBase<T> column;

    public StringFilter(ColumnBase<T> column, String text, FilterOptions options) {
        super(text, options);
        this.column = column;
        // Must run after column is assigned, because requiresEquals reads the column.
        compile();
    }

    @Override
    public ColumnBase<T> getColumn() {
        return column;
    }

    @Override
    public boolean isEquivalent(Filter<T> existingFilter) {
        return ColumnFilter.super.isEquivalent(existingFilter);
    }

    @Override
    protected String decorate(String s) {
        // Styled-string columns are converted with StyledLabelUtil.toStyledText before matching,
        // and other types pass through unchanged.
        if (column.getType() == ColumnType.STYLED_STRING) {
            return StyledLabelUtil.toStyledText(s);
        }
        return super.decorate(s);
    }

    @Override
    public String columnTitle() {
        // The column title gets the exclude wording when exclude mode is on.
        return labelFor(column.getTitle());
    }

    @Override
    public String expressionText() {
        return column.getDisplayText((ExpandableRow2) null);
    }

    @Override
    protected boolean requiresEquals() {
        // When the column requires it, compile switches the options to EQUALS matching.
        return column.requiresEquals();
    }

    @Override
    protected String extractText(T o) {
        return column.getText(o);
    }
}
