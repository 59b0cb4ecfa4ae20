/*
 * Table cell editor for the JVM home column that adds a browse button after the text field. The
 * button opens the owning JvmListPanel's directory chooser, starting from the typed path, and
 * commits the chosen directory.
 */
package com.zendeno.frontend.jvmsettings;

import com.app.common.ui.editor.TextCellEditor;
import com.grid.tree.ExpandableTable;
import com.jidesoft.grid.EditorContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

public class JvmHomeCellEditor extends TextCellEditor
{
	public static final EditorContext CONTEXT = new EditorContext("jvmHome");
	private JvmListPanel panel;

	protected void initEditor(JTable table)
	{
		super.initEditor(table);
		// The table must be an ExpandableTable owned by a JvmListPanel, or this cast fails; panel
		// has to be set before the button can be used.
		panel = (JvmListPanel)((ExpandableTable)table).getOwner();
	}

	/**
	 * Left empty so nothing is placed before the text field.
	 */
	protected void addLeadingComponents(List<JComponent> components)
	{
	}

	protected void addComponents(List<JComponent> components)
	{
		JComponent button = createButton(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				File currentDir = new File(_textField.getText());

				final String selectedPath = panel.chooseJdkDirectory(currentDir);
				if(selectedPath != null)
				{
					_textField.setText(selectedPath);
					// commitValue runs only after a directory was chosen; a null result from the
					// chooser leaves both the text and the cell untouched.
					commitValue();
				}
			}
		}, "Choose JVM Home Directory", ellipsisIcon);

		components.add(button);
	}
}
