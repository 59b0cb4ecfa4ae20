/*
 * Table filter field that delegates hint label, background painting, sizing and focus reporting to
 * FilterFieldUtils. Up and Down typed in its text field are forwarded to the filtered table, which
 * then takes focus.
 */
package com.welneria.framework.gui;

import com.jidesoft.grid.QuickTableFilterField;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class HintedTableFilterField extends QuickTableFilterField {

	@Override
	protected void paintComponent(Graphics g) {
		FilterFieldUtils.paintFieldBackground(g, this);
		super.paintComponent(g);
	}

	public HintedTableFilterField(TableModel model, int[] columns) {
		super(model, columns);
		// _hintLabel is the label inherited from QuickTableFilterField.
		FilterFieldUtils.installHintLabel(this, _hintLabel);

		getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				int keyCode = e.getKeyCode();
				boolean isTableKey = keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP;
				// Unlike the list field, there is no empty check or first-row selection; the key
				// is forwarded as is.
				if (isTableKey) {
					// The table is looked up on every key press rather than captured at
					// construction.
					JTable table = getTable();
					table.dispatchEvent(e);
					table.requestFocus();
				}
			}
		});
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
