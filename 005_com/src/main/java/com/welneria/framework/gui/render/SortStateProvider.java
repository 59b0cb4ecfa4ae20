/*
 * Reports which column is sorted and whether it is sorted in ascending order.
 */
package com.welneria.framework.gui.render;

public interface SortStateProvider {
	public int getSortedColumn();
	public boolean isSortAscending();
}
