/*
 * Searchable list that shows a context menu on the platform popup trigger and calls initDelegate
 * on a left double click, both through a PopupMouseListener that every constructor installs. The
 * trigger first selects the row under the pointer, and shows nothing outside any row. The menu is
 * built from populateMenu on first use and reused afterwards.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.quicksearch.SearchableList;
import com.welneria.framework.gui.toolbar.MenuBuilder;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.ListModel;

public abstract class PopupListBase extends SearchableList {
	private JPopupMenu popupMenu;

	public PopupListBase() {
		installMouseListener();
	}

	protected PopupListBase(Vector listData) {
		super(listData);
		installMouseListener();
	}

	protected PopupListBase(ListModel dataModel) {
		super(dataModel);
		installMouseListener();
	}

	protected PopupListBase(Object[] listData) {
		super(listData);
		installMouseListener();
	}

	private void installMouseListener() {
		this.addMouseListener(new PopupMouseListener(this));
	}

	// Called on a double click with the left mouse button.
	protected void initDelegate() {
	}

	protected abstract void populateMenu(MenuBuilder mb);

	void handlePopupTrigger(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		if (!selectIndexAt(e.getPoint()))
			return;
		ensurePopupMenu();
		popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
	}

	private boolean selectIndexAt(Point p) {
		int i = this.locationToIndex(p);
		// locationToIndex returns the nearest row even below the last one, so the bounds check
		// keeps clicks in empty space from selecting it.
		if (i != -1 && this.getCellBounds(i, i).contains(p)) {
			this.setSelectedIndex(i);
			return true;
		}
		return false;
	}

	private void ensurePopupMenu() {
		if (popupMenu != null)
			return;
		MenuBuilder mb;
		popupMenu = new ToolTipFreePopupMenu();
		mb = new MenuBuilder();
		populateMenu(mb);
		mb.addTo(popupMenu);
	}

}
