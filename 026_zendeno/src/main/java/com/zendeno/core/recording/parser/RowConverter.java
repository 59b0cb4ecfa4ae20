package com.zendeno.core.recording.parser;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IType;

/**
 * Turns one parsed event row, its values in the order of the event type's fields, into an item of
 * that type.
 */
public class RowConverter {
    private final IType<IItem> type;
    private final int width;

    RowConverter(IType<IItem> type, int width) {
        this.type = type;
        this.width = width;
    }

    public IType<IItem> getType() {
        return type;
    }

    public IItem toItem(Object[] row) {
        Object[] values = new Object[width];
        System.arraycopy(row, 0, values, 0, Math.min(width, row.length));
        return new RowItem(type, values);
    }

    static final class RowItem implements IItem {
        private final IType<IItem> type;
        final Object[] values;

        RowItem(IType<IItem> type, Object[] values) {
            this.type = type;
            this.values = values;
        }

        public IType<?> getType() {
            return type;
        }
    }
}
