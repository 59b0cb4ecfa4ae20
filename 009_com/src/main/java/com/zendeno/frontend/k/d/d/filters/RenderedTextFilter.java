/*
 * Matches filter text against the label a column displays rather than the raw value. bind creates
 * an accessor from the column's accessor key over the frame resolver's value fields. For each row,
 * matches renders the text first: the value is cast to the column's type and formatted with
 * formatValue. If the column's cell renderer is a ValueFormatter, its toDisplayText result is used
 * instead. A missing value renders as an empty string and is still tested.
 */
package com.zendeno.frontend.k.d.d.filters;

import com.welneria.framework.text.MatchMode;
import com.zendeno.core.gc.reader.EventValueAccessor;
import com.zendeno.core.gc.reader.FrameResolver;
import com.zendeno.frontend.jfr.events.table.ColumnBinding;
import com.zendeno.frontend.jfr.events.table.columns.TypedColumn;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.result.table.ValueFormatter;
import com.zendeno.frontend.filter.model.StringFilter;

import java.util.Objects;

import javax.swing.table.TableCellRenderer;

import org.openjdk.jmc.common.item.IItem;

/**
 * A version of {@link StringFilter} that applies to the final label shown in a column, instead of the raw value.
 */
public class RenderedTextFilter<T> extends StringFilter<IItem> implements ColumnBinding {

    /**
     * Null until bind runs, so matches requires bind first.
     */
    private EventValueAccessor<?> accessor;

    public RenderedTextFilter(TypedColumn<T> column, String filterString, MatchMode mode) {
        super(column, filterString, mode);
    }

    public TypedColumn<T> getColumn() {
        return (TypedColumn<T>)super.getSourceColumn();
    }

    @Override
    public void bind(FrameResolver frameResolver) {
        accessor = EventValueAccessor.create(getColumn().getAccessorKey(), frameResolver.getValueFields());
    }

    @Override
    public boolean matches(Object[] rawValues) {
        return matchesText(renderText(rawValues));
    }

    /**
     * Renders the value much as a cell would show it, so a filter on a thread column sees the
     * formatted name and ID text.
     */
    private String renderText(Object[] rawValues) {
        TypedColumn column = getColumn();
        // Class.cast throws ClassCastException for a value of another type, and lets null through.
        Object value = column.getValueType().cast(accessor.get(rawValues));
        if (value != null) {
            String label = column.formatValue(value);
            // The renderer is fetched on each row, so a renderer swapped on the column applies to
            // the next match.
            TableCellRenderer renderer = column.getTableCellRenderer();
            if (renderer instanceof ValueFormatter) {
                return ((ValueFormatter)renderer).toDisplayText(label);
            }
            // A null label becomes an empty string, keeping matchesText free of null input.
            return Objects.toString(label, "");
        }
        // An empty cell is still passed to matchesText, so whether it matches depends on the
        // filter text and mode.
        return "";
    }

    @Override
    public Column getSourceColumn() {
        return getColumn();
    }
}
