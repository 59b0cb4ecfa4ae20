/*
 * A JComboBox whose dropdown grows, each time it opens, to the rendered width of its widest item.
 * Every constructor registers a popup listener that calls widenPopup before the popup becomes
 * visible. widenPopup reads private fields of BasicComboBoxUI and BasicComboPopup by reflection,
 * measures each item through the renderer, and fixes the popup scroller at the resulting size.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

public class WideComboBox<E> extends JComboBox<E> {

	public WideComboBox() {
		super();
		registerPopupListener();
	}

	public WideComboBox(ComboBoxModel<E> aModel) {
		super(aModel);
		registerPopupListener();
	}

	public WideComboBox(E[] items) {
		super(items);
		registerPopupListener();
	}

	public WideComboBox(Vector<E> items) {
		super(items);
		registerPopupListener();
	}

	private void registerPopupListener() {
		addPopupMenuListener(new PopupMenuListener() {

			/* **********************************************************************
			 * Interface PopupMenuListener
			 ************************************************************************/

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent aEvent) {
				widenPopup();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent aEvent) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent aEvent) {
			}

		});
	}

	/**
	 * Widens the popup so that every item fits without truncation.
	 */
	private void widenPopup() {
		ComboBoxUI ui = getUI();

		// Any failure, such as a UI that is not a BasicComboBoxUI or a missing field, is caught
		// and ignored, so the popup keeps its default size.
		try {
			Field popupField = BasicComboBoxUI.class.getDeclaredField("popup");
			popupField.setAccessible(true);
			Field scrollerField = BasicComboPopup.class.getDeclaredField("scroller");
			scrollerField.setAccessible(true);
			Field listField = BasicComboBoxUI.class.getDeclaredField("listBox");
			listField.setAccessible(true);

			JList<E> list = (JList<E>)listField.get(ui);
			JScrollPane scrollPane = (JScrollPane)scrollerField.get(popupField.get(ui));

			// Starts from the scroller's current preferred size, so the popup only gets wider,
			// never narrower, and its height stays the same.
			Dimension size = scrollPane.getPreferredSize();
			ListCellRenderer<? super E> renderer = getRenderer();
			int count = getItemCount();
			for (int index = 0; index < count; index++) {
				E item = getItemAt(index);
				// Each item is rendered unselected and unfocused, and only its preferred width is
				// used.
				JComponent comp = (JComponent)renderer.getListCellRendererComponent(list, item, index, false, false);
				int width = comp.getPreferredSize().width;
				size.width = Math.max(size.width, width);
			}
			// Setting the minimum, preferred and maximum sizes to the same value pins the popup at
			// the measured width.
			scrollPane.setMaximumSize(size);
			scrollPane.setPreferredSize(size);
			scrollPane.setMinimumSize(size);
		} catch (Exception ex) {
		}
	}
}
