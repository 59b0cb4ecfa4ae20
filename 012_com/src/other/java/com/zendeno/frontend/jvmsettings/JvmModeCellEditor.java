/*
 * Combo-box cell editor for the JVM mode column that offers the modes of the edited row's own
 * JvmConfig.
 */
package com.zendeno.frontend.jvmsettings;

import com.app.common.ui.editor.ComboCellEditor;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.jvmsettings.config.JvmConfig;
import com.zendeno.frontend.jvm.JvmMode;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;

public class JvmModeCellEditor extends ComboCellEditor
{
	public JvmModeCellEditor()
	{
		super(new DefaultComboBoxModel());
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		DefaultComboBoxModel model = (DefaultComboBoxModel)_comboBox.getModel();
		// The row is looked up through the table's model, which must be a TreeTableModel that
		// holds JvmRow rows.
		JvmRow jvmRow = (JvmRow)((TreeTableModel)table.getModel()).getRowAt(row);
		JvmConfig jvm = jvmRow.getJvm();

		// The row's modes are appended to the editor's combo model on each call, before the
		// superclass builds the editing component.
		for(Iterator iterator = jvm.getModes().iterator(); iterator.hasNext();)
		{
			JvmMode jvmMode = (JvmMode)iterator.next();
			model.addElement(jvmMode);
		}

		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
