/*
 * Handles a click on the button in a ProbeTable row. It creates the table's DetailDialog on first
 * use and reuses it afterwards. The dialog is filled with the value and property name of the row
 * being edited, then shown.
 */
package com.zendeno.frontend.controlobjects;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

class ProbeDetailsListener implements ActionListener {

	final ProbeTable table;
	
	ProbeDetailsListener(ProbeTable table) {
		this.table = table;
	}
	
	public void actionPerformed(ActionEvent ev) {
		if (table.copyDialog == null) {
			table.copyDialog = new DetailDialog(table.parent.getSession());
		}
		final int row = table.getEditingRow();

		// column 1 holds the value, column 0 the property name
		final Object value = table.getValueAt(row, 1);
		final Component renderer = table.getCellRenderer(row, 1).getTableCellRendererComponent(table, value, false, false, 0, 0);
		// A value that is not a String but is rendered by a JLabel is shown as the label's text,
		// so the dialog matches what the cell displays.
		if (value instanceof String || !(renderer instanceof JLabel)) {
			table.copyDialog.setDetailText(value.toString());
		} else {
			JLabel label = (JLabel) renderer;
			table.copyDialog.setDetailText(label.getText());
		}
		
		table.copyDialog.setTitleText(table.getValueAt(row, 0).toString());
		table.copyDialog.setShown(true);
	}
}
