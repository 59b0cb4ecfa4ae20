/*
 * Derives a column from another typed column: it shares that column's accessor key, value type and
 * view, takes a localized name built from the source column's name, and shows text from a supplied
 * provider.
 */
package com.zendeno.frontend.k.d.d.columns;

import com.zendeno.frontend.views.jfr.JfrMessages;

/**
 * Column showing an ID text derived from the values of another column.
 */
public class IdColumn<T> extends ValueColumn<T> {

    @FunctionalInterface
    public interface IdTextProvider<T> {
        String getIdText(T value);
    }

    private final IdTextProvider<T> idTextProvider;

    public IdColumn(TypedColumn<T> column, IdTextProvider<T> idTextProvider) {
        super(JfrMessages.getString("0.id.column", new Object[]{column.getColumnName()}), column.getAccessorKey(), column.getValueType(), column.getView());
        this.idTextProvider = idTextProvider;
    }

    @Override
    public String formatText(T value) {
        // A null value shows as an empty string, so the provider is only ever called with non-null
        // values.
        return value == null ? "" : idTextProvider.getIdText(value);
    }

}
