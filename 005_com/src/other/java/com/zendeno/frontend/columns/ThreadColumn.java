/*
 * A styled-string column over thread values. Each thread is shown as its escaped name, followed by
 * a styled "(ID n)" suffix when an id is known. It also offers a sub-column showing only the
 * thread id. getRawValue yields the thread name, falling back to formatItem's text when the row
 * has no thread.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.eventcalc.EventsView;

import java.util.stream.Stream;

import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public class ThreadColumn extends TypedColumn {
	
	public ThreadColumn(String name, IAccessorKey key, EventsView context) {
		super(name, key, context);
	}

	@Override
	public Class<IMCThread> columnType() {
		return IMCThread.class;
	}
	
	public String formatThread(IMCThread value) {
		StringBuilder sb = new StringBuilder();
		// The name is escaped while the id part is appended as styled text. For example, a thread
		// named main with id 1 gives the escaped "main", a space, then the styled "(ID 1)".
		sb.append(StyledLabelUtil.escape(value.getThreadName()));
		Long id = value.getThreadId();
		if (id != null) {
			sb.append(" ");
			StyledLabelUtil.appendStyled("(ID " + id + ")", sb);
		}
		return sb.toString();
	}

	@Override
	protected boolean isStyled() {
		return true;
	}

	@Override
	protected int getDefaultWidth() {
		return 200;
	}

	@Override
	public Stream<ColumnBase<IItem>> getSubColumns() {
		// The stream holds this column first, then an IdColumn2 whose text is String.valueOf of
		// the thread id. That text is "null" when the id is absent.
		return Stream.of((ColumnBase<IItem>)this, new IdColumn2<IMCThread>(this, value -> String.valueOf(value.getThreadId())));
	}
	
	public Object readThreadName(IItem value) {
		IMCThread tc = getValueAs(value, columnType());
		if (tc != null) return tc.getThreadName();
		return super.formatItem(value);
	}

	@Override
	public String format(Object value) {
		// TypedColumn is used raw here, so format receives an Object and casts it to IMCThread.
		return formatThread((IMCThread)value);
	}

	@Override
	public Object getRawValue(Object o) {
		return readThreadName((IItem)o);
	}
}
