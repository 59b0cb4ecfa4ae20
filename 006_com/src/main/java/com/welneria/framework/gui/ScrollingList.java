package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The scroll pane around a list or table.
 */
public class ScrollingList extends JScrollPane {

	public ScrollingList(Component view) {
		super(view);
	}

	/** Drops the borders, for a list that sits inside a popup or panel with its own border. */
	public void removeBorder() {
		setBorder(null);
		setViewportBorder(null);
	}
}
