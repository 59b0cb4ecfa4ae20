/*
 * JideScrollPane variant whose border can be locked to none and whose horizontal scroll bar can be
 * forced hidden. Outside macOS both scroll bars are made opaque. After lockBorderStyle, setBorder
 * ignores every call and updateUI clears the border again.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.welneria.framework.gui.treetable.AbstractTreeTable;

import java.awt.Adjustable;
import java.awt.Component;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

public class BorderlessScrollPane extends JideScrollPane {

	/**
	 * Set by setScrollBarsHidden and read only by the horizontal scroll bar's setVisible.
	 */
	private boolean lockBorder;
	private boolean borderLocked;

	public BorderlessScrollPane() {
		this(null);
	}

	public BorderlessScrollPane(Component view) {
		this(view, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	public BorderlessScrollPane(int vsbPolicy, int hsbPolicy) {
		this(null, vsbPolicy, hsbPolicy);
	}

	public BorderlessScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		if (!Util.isMacOS()) {
			getVerticalScrollBar().setOpaque(true);
			getHorizontalScrollBar().setOpaque(true);
		}
	}

	public void setScrollBarsHidden(boolean hideIt) {
		lockBorder = hideIt;
	}

	@Override
	public void setColumnHeader(JViewport columnHeader) {
		super.setColumnHeader(columnHeader);
		// Only for an AbstractTreeTable view, JideSwingUtilities is told to stop synchronizing the
		// column header with the main viewport.
		if (getViewport().getView() instanceof AbstractTreeTable) {
			JideSwingUtilities.unsynchronizeView(getColumnHeader(), getViewport());
		}
	}

	@Override
	public JScrollBar createHorizontalScrollBar() {
		return new JScrollPane.ScrollBar(Adjustable.HORIZONTAL) {

			@Override
			public void setVisible(boolean aFlag) {
				// Checked on each setVisible call, so the flag takes effect the next time the pane
				// shows or hides the bar.
				super.setVisible(lockBorder ? false : aFlag);
			}
		};
	}

	/**
	 * Sets the border to null and prevents it from being set again.
	 */
	public void lockBorderStyle() {
		// The border is cleared before the flag is set, because afterwards the setBorder override
		// would ignore this call.
		setBorder(null);
		borderLocked = true;
	}

	@Override
	public void setBorder(Border border) {
		if (!borderLocked) {
			super.setBorder(border);
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// keep the border removed after a UI update
		if (borderLocked) {
			setBorder(null);
		}
	}

}
