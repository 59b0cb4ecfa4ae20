/*
 * Paints a theme sort indicator on the header of the column that a SortStateProvider reports as
 * sorted. Both insets and painting go through the look and feel's theme painter, which is looked
 * up only for the sorted column; other columns get null insets and no painting. The icons come
 * from UIManager keys, with SortIcons as fallbacks, and are loaded once when the class loads.
 */
package com.welneria.framework.gui.render;

import com.welneria.framework.gui.SortIcons;
import com.jidesoft.grid.TableHeaderCellDecorator;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.plaf.basic.ThemePainter;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;

/**
 * Draws an up or down sort icon on the header of the sorted column.
 */
public class SortableHeaderDecorator implements TableHeaderCellDecorator {

	private static final Icon descendingIcon = loadIcon("Table.descendingSortIcon", SortIcons.DESCENDING);
	private static final Icon ascendingIcon = loadIcon("Table.ascendingSortIcon", SortIcons.ASCENDING);

	/**
	 * When the look and feel defines the key, its icon replaces the default, but only as it was
	 * when this class was loaded.
	 */
	private static Icon loadIcon(String key, Icon defaultIcon) {
		Icon ret = UIManager.getIcon(key);
		if (ret != null) return ret;
		return defaultIcon;
	}

	private SortStateProvider sortState;

	public SortableHeaderDecorator(SortStateProvider sortState) {
		this.sortState = sortState;
	}

	@Override
	public Insets getInsets(Graphics g, JTableHeader header, int columnIndex, Rectangle rect) {
		ThemePainter themePainter = getPainter(columnIndex);
		return themePainter != null ?
				themePainter.getSortableTableHeaderColumnCellDecoratorInsets(header, g, rect, 0, 0, getSortDirection(), getCurrentIcon(), 0, null, false) :
				null;
	}

	public void paint(Graphics g, JTableHeader header, int columnIndex, Rectangle rect, boolean cascading) {
		// The view index is converted to the model index before it is compared with
		// getSortedColumn, so the indicator follows the sorted column when columns are moved.
		ThemePainter themePainter = getPainter(header.getTable().convertColumnIndexToModel(columnIndex));
		if (themePainter != null) {
			themePainter.paintSortableTableHeaderColumn(header, g, rect, 0, 0, getSortDirection(), getCurrentIcon(), 0, null, false);
		}
	}

	private Icon getCurrentIcon() {
		return iconFor(sortState.isSortAscending());
	}

	private Icon iconFor(boolean ascending) {
		return ascending ? ascendingIcon : descendingIcon;
	}

	private int getSortDirection() {
		// Direction code passed to the theme painter: 1 for ascending, 2 otherwise.
		return sortState.isSortAscending() ? 1 : 2;
	}

	private boolean isSortedColumn(int modelColumnIndex) {
		return modelColumnIndex == sortState.getSortedColumn();
	}

	private ThemePainter getPainter(int modelColumnIndex) {
		if (isSortedColumn(modelColumnIndex)) {
			// The painter is read from the UI defaults on each call. A missing value, or one that
			// is not a ThemePainter, gives null, and nothing is painted.
			Object painter = UIDefaultsLookup.get("Theme.painter");
			return painter instanceof ThemePainter ? (ThemePainter) painter : null;
		}
		return null;
	}
}
