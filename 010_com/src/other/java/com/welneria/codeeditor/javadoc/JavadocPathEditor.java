/*
 * Table cell editor for a Javadoc location that adds a drop-down button offering two ways to fill
 * the cell: entering an http or https URL, or choosing a directory. Either choice goes through
 * applyPath, which writes the text field and commits the edit; cancelling leaves the cell
 * untouched. The owning JavadocSelector is found through the table when it is bound. It supplies
 * the current row's path, the directory chooser and the parent for alerts.
 */
package com.welneria.codeeditor.javadoc;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.framework.AppServices;
import com.welneria.framework.gui.ActionRegistry;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ContextMenu;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.InputDialog;
import com.welneria.framework.gui.MenuButton;
import com.welneria.framework.gui.selector.table.SelectionLockHolder;
import com.welneria.framework.gui.tableheader.BaseTableEditor;
import com.jidesoft.grid.EditorContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class JavadocPathEditor extends BaseTableEditor {
	public static final EditorContext EDITOR_CONTEXT = new EditorContext("javadocDirectory");

	private JavadocSelector<?> selector; // The selector which holds the table
	
	// Also resolves the selector that owns the table
	@Override
	protected void bindTable(JTable table) {
		super.bindTable(table);
		// The table must implement SelectionLockHolder and its lock must be a JavadocSelector, or
		// these casts throw ClassCastException.
		@SuppressWarnings("unchecked")
		JavadocSelector<JavadocEntry> tmp = (JavadocSelector<JavadocEntry>) ((SelectionLockHolder) table).getLock();
	
		selector = tmp;
	}

	/** 
	 * Do nothing. The menu button is added in {@link #addButtons(List)}.
	 */
	@Override
	protected void addExtraComponents(List<JComponent> components) {	}
	
	@Override
	protected void addButtons(List<JComponent> buttons) {
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.add(new AbstractAction() {
			{
				putValue(NAME, EditorMessages.getString("javadoc.url.action"));
			}
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The dialog starts from the path stored in the editing row's entry, not from the
				// text field.
				String initialUrl = getJavadocPath();
				String url = new InputDialog(BaseFrame.getCurrentWindow())
								.setTitle(EditorMessages.getString("javadoc.api.url.title"))
								.setInitialValue(initialUrl)
								.setLabel(EditorMessages.getString("javadoc.api.url.label"))
								.setValidator((text, owner) -> {
									// Only the prefix is checked. An invalid value shows an error
									// alert and is rejected by returning false.
									boolean valid = text.startsWith("http://")
											|| text.startsWith("https://");
									if (!valid) {
										AppServices.getInstance().showAlert(selector,
												EditorMessages.getString("invalid.url.alert"),
												EditorMessages.getString("invalid.url.message"),
												JOptionPane.ERROR_MESSAGE);
									}
									return valid;
								})
								.show();
				applyPath(url);
			}
		});	
		contextMenu.add(new AbstractAction() {
			{
				putValue(NAME, EditorMessages.getString("javadoc.directory.action"));
			}
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The chooser opens at whatever the text field currently holds.
				String path = selector.chooseDirectory(new File(_textField.getText()),
												EditorMessages.getString("choose.javadoc.dir.title"));
				applyPath(path);
			}
		});

		MenuButton btn = new MenuButton(Icons.DROPDOWN, contextMenu);
		// The tooltip appends the shortcut's description, and the same shortcut is bound below.
		btn.setToolTipText(EditorMessages.getString("javadoc.choose.description") + ActionRegistry.describe(shortcut));
		buttons.add(btn);
		
		// Register the shortcut on the text field so that it opens the menu button
		ActionRegistry.register(JComponent.WHEN_FOCUSED, btn, getTextField(), (ev) -> {
			btn.doClick();
		}, shortcut.getKeyCode(), shortcut.getModifiers());
	}

	private void applyPath(String path) {
		// Null, as from a cancelled dialog or chooser, leaves the cell unchanged.
		if (path != null) {
			_textField.setText(path);
			commitEdit();
		}
	}
	
	private String getJavadocPath() {
		// An empty string is returned when no entry exists at the editing row.
		JavadocEntry entry = selector.getEntryAt(selector.getTable().getEditingRow());
		if (entry != null) {
			return entry.getPath();
		} else {
			return "";
		}
	}
}
