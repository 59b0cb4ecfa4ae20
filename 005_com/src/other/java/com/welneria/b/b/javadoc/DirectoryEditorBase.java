package com.welneria.b.b.javadoc;

import com.welneria.framework.gui.grid.table.ConfigTreeTable;
import com.welneria.framework.gui.render.ButtonBarCellEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Edits a property by clicking a button to choose a directory
 */
public abstract class DirectoryEditorBase extends ButtonBarCellEditor {
	/** Owner table */
	private JdkTableModel table;

	/**
	 * Gets the title to choose the directory for this type of JDK.
	 */
	protected abstract String getChooserTitle();
	@Override
	protected void onTableAttached(JTable table) {
		super.onTableAttached(table);
		// The editor must be attached to a ConfigTreeTable whose grid panel is a JdkTableModel, or
		// the casts fail.
		this.table = (JdkTableModel)((ConfigTreeTable)table).getGridPanel();
	}
	@Override
	protected void addWestComponents(List<JComponent> components) {
		// No west components
	}
	@Override
	protected void addEastComponents(List<JComponent> components) {
		components.add(createButton(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Allow the user to pick an JDK
				String home = table.chooseDirectory(new File(_textField.getText()), getChooserTitle());
				if (home!=null) {
					_textField.setText(home);
					selectAllAndFocus();
				}
			}
		}, "Choose JDK Home Directory", copyKeyStroke));
	}
}
