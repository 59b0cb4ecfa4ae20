package com.zendeno.frontend.monitors.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.views.filter.format.ColorKeyRenderer;
import com.sylanex.ui.widgets.renderers.CellRenderer;

/**
 * Column showing the entry's type through a color-key renderer.
 */
public class TypeColumn extends MonitorColumn {

	public TypeColumn() {
		super("Type");
	}

	@Override
	public Object getValue(MonitorEntry entry) {
		// The type is returned as a plain Object, so its rendering depends only on
		// ColorKeyRenderer.
		return entry.getType();
	}

	@Override
	protected ColumnType getColumnType() {
		return ColumnType.CUSTOM;
	}

	@Override
	protected CellRenderer createRenderer() {
		return new ColorKeyRenderer();
	}

	@Override
	protected int getMinWidth() {
		return 100;
	}

	@Override
	protected int getLineCount() {
		return 2;
	}

}
