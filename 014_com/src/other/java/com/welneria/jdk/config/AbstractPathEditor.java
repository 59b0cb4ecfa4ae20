/*
 * Cell editor for path columns of the JDK table: it adds a trailing button that opens the owning
 * JdkTable's directory chooser, starting at the text field's current value and titled by the
 * subclass.
 */
package com.welneria.jdk.config;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

import com.welneria.framework.gui.celleditor.FileEditor;
import com.welneria.framework.gui.table.row.RowTableView;

public abstract class AbstractPathEditor
	extends FileEditor
{
	private JdkTable	jdkTable;

	protected abstract String getChooserTitle();

	@Override
	protected void initEditor(JTable table)
	{
		super.initEditor(table);
		// The table must be a RowTableView whose row table is a JdkTable; any other table makes
		// this cast fail.
		jdkTable = (JdkTable)((RowTableView)table).getRowTable();
	}

	@Override
	protected void addLeadingComponents(List<JComponent> components)
	{
	}

	@Override
	protected void addTrailingComponents(List<JComponent> components)
	{
		components.add(createButton(e -> {
			String dir = jdkTable.chooseDirectory(new File(_textField.getText()), getChooserTitle());
			// A cancelled chooser returns null and leaves the text as it was; notifyChanged
			// follows setText so the editor registers the new path.
			if (dir != null)
			{
				_textField.setText(dir);
				notifyChanged();
			}
		}, "Choose JDK Home Directory", icon));
	}
}
