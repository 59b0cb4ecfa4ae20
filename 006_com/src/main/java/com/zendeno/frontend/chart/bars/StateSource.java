/*
 * Filter item that also reports whether it is active and read-only.
 */
package com.zendeno.frontend.chart.bars;

import com.zendeno.frontend.ui.FilterItem;

public interface StateSource extends FilterItem
{
	boolean isActive();

	boolean isReadOnly();
}
