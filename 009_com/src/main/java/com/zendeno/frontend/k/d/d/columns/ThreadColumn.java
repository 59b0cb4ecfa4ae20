/*
 * Shows thread values. A cell holds the thread name when the item has a thread, and otherwise
 * falls back to the parent's raw value. The formatted text is the escaped thread name, with a
 * dimmed ID suffix when an ID exists. getFilters offers the column itself and an IdColumn keyed by
 * thread ID, so rows can be filtered by name or by ID.
 */
package com.zendeno.frontend.k.d.d.columns;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.jfr.events.table.EventView;
import com.zendeno.frontend.result.table.Column;

import java.util.stream.Stream;

import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

/**
 * Column displaying thread values.
 */
public class ThreadColumn extends TypedColumn<IMCThread> {

    public ThreadColumn(String name, IAccessorKey<?> key, EventView view) {
        super(name, key, view);
    }

    @Override
    public Class<IMCThread> getValueType() {
        return IMCThread.class;
    }

    public String formatThread(IMCThread thread) {
        StringBuilder builder = new StringBuilder();
        // Only the name is escaped, and the suffix goes through appendDimmed: a thread named main
        // with ID 7 gives the escaped name, a space, then a dimmed "(ID 7)".
        builder.append(StyledLabelUtil.escape(thread.getThreadName()));
        Long threadId = thread.getThreadId();
        // A thread without an ID shows only its name, with no trailing space.
        if (threadId != null) {
            builder.append(" ");
            StyledLabelUtil.appendDimmed("(ID " + threadId + ")", builder);
        }
        return builder.toString();
    }

    @Override
    protected boolean isSortable() {
        return true;
    }

    @Override
    protected int getPreferredWidth() {
        return 200;
    }

    @Override
    public Stream<Column<IItem>> getFilters() {
        // IdColumn handles null threads itself; a thread whose ID is null gives the text "null"
        // here, while formatThread leaves the suffix out.
        return Stream.of(this, new IdColumn<IMCThread>(this, thread -> String.valueOf(thread.getThreadId())));
    }

    public Object getThreadValue(IItem item) {
        // A missing or non-thread value yields null, and the parent's raw value is used instead.
        IMCThread thread = getTypedValue(item, getValueType());
        if (thread != null) {
            return thread.getThreadName();
        }
        return super.getRawValue(item);
    }

    @Override
    public String formatValue(IMCThread value) {
        return formatThread(value);
    }

    @Override
    public Object getCellValue(IItem rawValue) {
        return getThreadValue(rawValue);
    }
}
