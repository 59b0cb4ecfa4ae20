/*
 * Cell editor for a JDK table's Javadoc column that adds a split button whose menu fills the text
 * field either from a URL dialog or from a directory chooser, then commits the edit. setTable must
 * run before either menu action, because both reach the owning JdkTable through the field it sets.
 * A key stroke on the focused text field clicks the button.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.InputDialogBuilder;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.SplitButton;
import com.welneria.framework.gui.cell.CellEditorBase;
import com.welneria.framework.gui.table.row.OwnedTable;
import com.jidesoft.grid.EditorContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class JavadocEditor extends CellEditorBase {
	public static final EditorContext javadocDirectoryContext = new EditorContext("javadocDirectory");
	private JdkTable<?> jdkTable;

	@Override
	protected void addLeadingComponents(List<JComponent> accessories) {
	}

	@Override
	protected void setTable(JTable table) {
		super.setTable(table);
		// The table must be an OwnedTable whose owner is a JdkTable; any other table makes this
		// cast throw ClassCastException.
		jdkTable = (JdkTable<?>)((OwnedTable)table).getOwner();
	}
	
	@Override
	protected void addTrailingComponents(List<JComponent> buttons) {
		ToolTipFreePopupMenu menu = new ToolTipFreePopupMenu();
		menu.add(new AbstractAction() {
			{
				putValue(Action.NAME, EditorMessages.getString("javadoc.url.action"));
			}
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Despite its name this yields the editing row's formatted Java version, or an
				// empty string when that row has no model, and it seeds the URL dialog.
				String jdkVersion = selectedJdkPath();
				String url = new InputDialogBuilder(BaseFrame.getActiveWindow()).
						setTitle(EditorMessages.getString("javadoc.api.url.title")).
						setInitialValue(jdkVersion).
						setLabel(EditorMessages.getString("javadoc.api.url.label")).
						setValidator((name, dialog) -> {
							boolean valid = name.startsWith("http://") || name.startsWith("https://");
							if (!valid) {
								AppContext.getInstance().showAlert(jdkTable,
										EditorMessages.getString("invalid.url.alert"),
										EditorMessages.getString("invalid.url.message"),
										JOptionPane.ERROR_MESSAGE);							
							}
							return valid;
						}).
						showDialog();
				setJavadocPath(url);
			}
		});
		menu.add(new AbstractAction() {
			{
				putValue(Action.NAME, EditorMessages.getString("javadoc.directory.action"));
			}
			
			@Override
			public void actionPerformed(ActionEvent evt) {								
				// File.length() is a size in bytes, so a nonexistent path such as a typed URL or
				// an empty field reports 0 and the chooser starts from the table's last directory
				// instead.
				String dir = jdkTable.chooseDirectory(new File(_textField.getText()), 
						EditorMessages.getString("choose.javadoc.dir.title"));
				setJavadocPath(dir);
			}
		});
		SplitButton choose = new SplitButton(IconLoader.folderOpenIcon16, menu);
		choose.setToolTipText(EditorMessages.getString("javadoc.choose.description") + KeyBindings.formatKeyStroke(chooserKeyStroke));
		buttons.add(choose);
		KeyBindings.bindKeyCode(JComponent.WHEN_FOCUSED, choose, getTextField(), (ev) -> choose.doClick(), 
				chooserKeyStroke.getKeyCode(), chooserKeyStroke.getModifiers());
	}
	
	/**
	 * A null result, as from a chooser that returned no directory, leaves the field as it was and
	 * commits nothing.
	 */
	private void setJavadocPath(String javadoc) {
		if (javadoc != null) {
			_textField.setText(javadoc);
			commitEdit(); 
		}					
	}	
	
	private String selectedJdkPath() {
		int selectedRow = jdkTable.getTable().getEditingRow();
		JdkTableModel<?> jdkModel = jdkTable.getRow(selectedRow);
		return jdkModel != null ? jdkModel.getFormattedVersion() : "";
	}
}
