/*
 * Base for path cell editors in the JDK table: bindTable records the owning JdkTablePanel, and the
 * browse button asks that panel for a directory using the subclass's getDialogTitle.
 */
package com.A.B.C.jdk;

import com.sylanex.widgets.grid.FieldTable;
import com.sylanex.widgets.editors.PathEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Baseclass for JDK home and Javadoc directory path editors. 
 *
 */
public abstract class JdkPathEditor extends PathEditor
{
	private JdkTablePanel	_panel;

	/**
	 * @return the title for the file/directory chooser dialog
	 */
	protected abstract String getDialogTitle();

	protected void bindTable(JTable table)
	{
		super.bindTable(table);
		// Assumes the table is a FieldTable whose entity model is a JdkTablePanel; otherwise the
		// casts throw ClassCastException.
		_panel = (JdkTablePanel)((FieldTable)table).getEntityModel();
	}
	
	protected void addPrefixComponents(List<JComponent> components)
	{				
	}
	
	protected void addComponents(List<JComponent> components)
	{
		components.add(createButton(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String path = _panel.chooseDirectory(new File(_textField.getText()), getDialogTitle());
				
				// A null path means the chooser was cancelled, so the text stays as it was;
				// otherwise the new path is written and committed at once.
				if (path != null)
				{
					_textField.setText(path);
					commit();
				}
			}
		}, "Choose JDK Home Directory", _browseIcon));
	}
}
