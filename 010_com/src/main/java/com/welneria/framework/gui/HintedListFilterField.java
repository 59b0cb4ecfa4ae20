/*
 * List filter field that delegates hint label, background painting, sizing and focus reporting to
 * FilterFieldUtils. Once a list is attached, Up and Down in the text field move the user into the
 * list.
 */
package com.welneria.framework.gui;

import com.jidesoft.list.QuickListFilterField;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.ListModel;

public class HintedListFilterField extends QuickListFilterField {

	@Override
	protected void paintComponent(Graphics g) {
		// The custom background is painted first so the superclass painting lands on top of it.
		FilterFieldUtils.paintFieldBackground(g, this);
		super.paintComponent(g);
	}

	public HintedListFilterField() {
		this((ListModel) null);
	}

	public HintedListFilterField(JList list) {
		// A null list gives a null model, and setList(null) adds no key listener.
		this(list == null ? null : list.getModel());
		setList(list);
	}

	public HintedListFilterField(ListModel autoListModel) {
		super(autoListModel);
		FilterFieldUtils.installHintLabel(this, _hintLabel);
	}

	@Override
	public void setList(JList list) {
		super.setList(list);
		if (list != null) {
			getTextField().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					super.keyPressed(e);
					int keyCode = e.getKeyCode();
					boolean isListKey = keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP;
					// With an empty list the key is ignored and focus stays; otherwise an existing
					// selection receives the key event, or row 0 is selected if none is, and focus
					// moves to the list.
					if (isListKey && list.getModel().getSize() > 0) {
						if (list.getSelectedIndex() > -1) {
							list.dispatchEvent(e);
						}
						else {
							list.setSelectedIndex(0);
						}
						list.requestFocus();
					}
				}
			});
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return FilterFieldUtils.adjustPreferredSize(super.getPreferredSize());
	}

	@Override
	public Dimension getMinimumSize() {
		return FilterFieldUtils.adjustMinimumSize(super.getMinimumSize());
	}

	@Override
	public boolean hasFocus() {
		return FilterFieldUtils.hasFocus(this);
	}
}
