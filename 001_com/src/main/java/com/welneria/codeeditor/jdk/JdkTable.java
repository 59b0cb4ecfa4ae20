/*
 * Table of JDK entries, each row wrapping a copy of an EditorModel, with dialogs to add a JDK from
 * its home directory. Adding copies the host's current model as a template, lets the user pick a
 * directory, probes it with JVMLocator to fill version, JRE flag, home path and, when empty, a
 * unique name, then appends the row and marks the table modified. setJdks and getJdks move
 * configurations in and out, and the static block registers the string cell editors that columns
 * select by context.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.EditorHost;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.row.RowTableModel;
import com.welneria.framework.gui.table.row.RowTableModelBase;
import com.welneria.framework.filedialog.NameUtils;
import com.welneria.framework.classfile.Platform;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.installer.platform.JVMLocator;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class JdkTable<C extends EditorModel> extends RowTableModelBase<JdkTableModel<C>> {
	public static final EditorContext plainStringContext = new EditorContext("plainString");
	private EditorHost<C> container;
	
	@Override
	public ColumnDefinition[] getColumns() {
		return JdkColumn.values();
	}
	static {
		// Three editors share String.class and are told apart only by their EditorContext, so a
		// column picks one by naming the matching context.
		CellEditorManager.registerEditor(String.class, JdkHomeEditor::new, JdkHomeEditor.EDITOR_CONTEXT);
		CellEditorManager.registerEditor(String.class, JavadocEditor::new, JavadocEditor.javadocDirectoryContext);
		CellEditorManager.registerEditor(String.class, () -> new TextFieldCellEditor(String.class), plainStringContext);
	}
	
	public JdkTable(Component parent, EditorHost<C> container) {
		super(parent);
		this.container = container;
	}
	
	@Override
	public void addNewRow() {
		JdkTableModel<C> jdk = addJdk(null);
		if (jdk != null) {					
			// Editing opens on the name cell of the new row; nothing happens when addJdk returned
			// null.
			editCell(jdk, JdkColumn.NAME.ordinal());
		}		
	}
	
	/**
	 * 
	 * @param name if null, a default name will be generated 
	 * @return the added row, or null if no valid directory was chosen
	 */
	public JdkTableModel<C> addJdk(String name) {
		// The host's current model serves as a template; its copy receives the directory's
		// settings below.
		C jdk = (C) container.getContext().getModel().copy();
		String dir = chooseDirectory(Platform.getDefaultJavaDir(), 
				EditorMessages.getString("choose.jdk.home.dir.title"));
		if (dir != null && applyJdkDirectory(dir, jdk)) {
			// An explicit name is applied after applyJdkDirectory, so it replaces any label
			// generated there.
			if (name != null) {
				jdk.setName(name);
			}
			JdkTableModel<C> jdkModel = new JdkTableModel<>(jdk, this);	
			jdkModel.updateVersion();
			addRow(jdkModel);
			modified();
			return jdkModel;
		}	
		return null;
	}
	
	public void setJdks(List<C> jdks) {
		List<JdkTableModel<C>> rows = new ArrayList<>(jdks.size());
		for (C jdk: jdks) {
			rows.add(new JdkTableModel<>(getJdk(jdk), this));
		}
		setRows(rows);
	}
	
	public C getJdk(C jdk) {
		C jdkCopy = (C) jdk.copy();
		return jdkCopy;
	}
	
	public List<C> getJdks() {
		List<JdkTableModel<C>> jdkModels = getRows();
		List<C> jdks = new ArrayList<>(jdkModels.size());
		for (JdkTableModel<C> jdkModel: jdkModels) {
			jdks.add(jdkModel.getJdk());
		}
		return jdks;
	}
	
	/**
	 * Shared by every table instance: it holds the parent of the last accepted directory and is
	 * the start point whenever initialDir is null or reports zero length.
	 */
	private static File lastDirectory;
    /**
     * 
     * @param initialDir initial directory
     * @param title the dialog title
     * @return the directory selected by the user or <code>null</code> if none was selected
     */
    public String chooseDirectory(File initialDir, String title) {
		DirectoryChooser chooser = DirectoryChooser.create().parent(this).
				allowFilesOnMac(true).fileHidingEnabled(false).
				currentDirectory(initialDir == null || initialDir.length() == 0 ? lastDirectory : initialDir).title(title);
		if (chooser.select()) {
			File selectedDirectory = chooser.getSelectedDirectory();
			// A chosen path that does not exist or is a plain file gives an error alert and null,
			// leaving lastDirectory unchanged.
			if (!selectedDirectory.exists() || !selectedDirectory.isDirectory()) {
				AppContext.getInstance().showAlert(this,				
						EditorMessages.getString("no.jre.directory.selected.alert"), 
						EditorMessages.getString("no.jre.directory.selected.message"),
						JOptionPane.ERROR_MESSAGE);
				return null;
			}
			lastDirectory = selectedDirectory.getParentFile();
			return selectedDirectory.getAbsolutePath();		
		} else {
			return null;
		}
	}

	public boolean applyJdkDirectory(String dir, C jdk) {
		// JVMLocator yields null when the directory holds no recognizable JRE or JDK; that case
		// alerts and returns false without touching jdk.
		JVMLocator.JVMLocation jreOrJdk = JVMLocator.getJVMLocation(new File(dir));	
		if (jreOrJdk != null) {
			jreOrJdk.getVersion();
			jdk.setVersion(jreOrJdk.getVersion());
			jdk.setJre(!jreOrJdk.isJDK());
			jdk.setHomePath(dir);
			// Only an empty name is replaced, so getName must not be null here; the generated
			// label is made unique against the names already in the table.
			if (jdk.getName().isEmpty()) {
				jdk.setName(jdkLabel(jdk));		
				NameUtils.makeUnique(jdk, getJdks());
			}
			// The JRE warning appears only off macOS and only while the application is not
			// registered; the directory is still accepted.
			if (jdk.isJre() && !Util.isMacOS() &&
					!AppContext.getInstance().isRegistered()) {
				AppContext.getInstance().showAlert(this,				
						EditorMessages.getString("jdk.recommended.alert"), 
						EditorMessages.getTextBuilder("jdk.recommended.message", 
								"The directory\n\n{0}\n\ncontains a JRE.\n\nPlease note that full code completion functionality requires a JDK.")
						.format(dir),
						JOptionPane.WARNING_MESSAGE);					
			}
		} else {
			AppContext.getInstance().showAlert(this, 
					EditorMessages.getString("no.jre.selected.alert"), 
					EditorMessages.getTextBuilder("no.jre.selected.message", 
							"The directory\n\n{0}\n\ndoes not contain a valid JRE or JDK.")
							.format(dir), 
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	/**
	 * Keeps at most the first two version components: "1.8.0_292" gives "JDK 1.8", "17.0.2" gives
	 * "JDK 17.0", while "21" and "11.0" stay whole, e.g. "JRE 21" for a JRE.
	 */
	private String jdkLabel(C jdk) {
		String version = jdk.getVersion();
		String prefix = jdk.isJre() ? "JRE " : "JDK ";
		int firstDot = version.indexOf('.');
		if (firstDot < 0) {
			return prefix + version;
		}
		int secondDot = version.indexOf('.', firstDot + 1);
		if (secondDot < 0) {
			return prefix + version;
		} else {
			return prefix + version.substring(0, secondDot);
		}

	}
	
	public void refreshVersionCell(final JdkTableModel<C> jdkModel) {
		RowTableModel m = getTableModel();
		int row = m.getRowIndex(jdkModel);
		int col = JdkColumn.JAVA_VERSION.ordinal();
		// Only the version cell of that row is refreshed; the row index is looked up from the
		// model on each call.
		m.fireTableCellUpdated(row, col);
	}

	@Override
	public String getTypeName(boolean plural) {
		return plural ? "JDKs" : "JDK";
	}
	
	@Override
	protected String getEditDescription() {
		return EditorMessages.getString("edit.jdk.description");
	}
	
	@Override
	protected String getAddActionName() {
		return EditorMessages.getString("add.jdk.action");
	}
	
	@Override
	protected String getAddDescription() {
		return EditorMessages.getString("add.jdk.description");
	}
	
	@Override
	protected String getDeleteConfirmation(int selectionLength) {
		return EditorMessages.getString("delete.jdks.alert", 
				selectionLength);
	}
	
	/**
	 * Names are compared exactly and case-sensitively across all rows.
	 */
	public boolean containsJdk(String name) {
		List<JdkTableModel<C>> rows = getRows();
		for (JdkTableModel<C> row: rows) {
			if (row.getJdk().getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
