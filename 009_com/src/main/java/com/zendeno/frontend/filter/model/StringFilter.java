/*
 * Text filter on one column: the item's string value from that column is matched against the
 * compiled patterns, with styled text reduced to plain text first.
 */
package com.zendeno.frontend.filter.model;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.util.SearchOptions;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class StringFilter<T> extends AbstractStringFilter<T> implements FilterCondition<T> {

    private Column<T> source;

    public StringFilter(Column<T> column, String text, SearchOptions searchOptions) {
        super(text, searchOptions);
        this.source = column;
        // Compiled here rather than in the superclass because isLowercaseOnly reads source, which
        // is only set after super returns.
        compilePatterns();
    }

    @Override
    public Column<T> getSourceFilter() {
        return source;
    }

    @Override
    public boolean isEquivalent(Filter<T> k) {
        return FilterCondition.super.isEquivalent(k);
    }

    @Override
    protected String normalize(String text) {
        // Styled strings carry markup that would otherwise take part in the match.
        if (source.getType() == ColumnType.STYLED_STRING) {
            return StyledLabelUtil.toPlainText(text);
        }
        return super.normalize(text);
    }

    @Override
    public String getLabel() {
        return wrapLabel(source.getKey());
    }

    @Override
    public String getColumnKey() {
        return source.getRowTooltip(null);
    }

    @Override
    protected boolean isLowercaseOnly() {
        // When the column reports true here, compilePatterns switches the search options to the
        // EQUALS match mode.
        return source.isSummable();
    }

    @Override
    protected String format(T t) {
        return source.getStringValue(t);
    }

}
