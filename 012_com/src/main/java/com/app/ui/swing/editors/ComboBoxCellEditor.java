/*
 * Sets up a JIDE list combo box cell editor whose combo box cannot be typed into. On every edit
 * start, it queues a request that moves keyboard focus into the combo box's editor component.
 */
package com.app.ui.swing.editors;

import com.jidesoft.combobox.ListComboBox;
import com.jidesoft.grid.ListComboBoxCellEditor;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class ComboBoxCellEditor extends ListComboBoxCellEditor {
	public ComboBoxCellEditor(ComboBoxModel model) {
		super(model);
	}

	protected ListComboBox createListComboBox(ComboBoxModel model, Class valueType) {
		ListComboBox comboBox = super.createListComboBox(model, valueType);
		comboBox.setEditable(false);
		return comboBox;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The request is queued rather than run now, so focus is asked for only after the table
		// has installed the returned component.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JComponent editor = (JComponent)comboBoxOf(ComboBoxCellEditor.this).getEditor();
				editor.requestFocus();
			}
		});
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	static ListComboBox comboBoxOf(ComboBoxCellEditor editor) {
		return editor._comboBox;
	}
}
