package com.welneria.b.b.javadoc;

import com.welneria.b.b.settings.JavadocConfig;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.Dialogs;
import com.welneria.framework.filedialog.NameUtils;
import com.welneria.framework.gui.grid.table.AbstractGridPanel;
import com.welneria.framework.gui.grid.table.ColumnDef;
import com.welneria.framework.gui.grid.table.ConfigTableModel;
import com.welneria.framework.listener.ProductInfo;
import com.welneria.codeeditor.EditorMessages;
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

/**
 * The table model for JDKs.
 */
public class JdkTableModel<C extends JavadocConfig> extends AbstractGridPanel<JdkRow<C>> {
	public static final EditorContext PLAIN_STRING_CONTEXT = new EditorContext("plainString");
	static {
		// Registered once per class load, so the column contexts resolve to these editors.
		CellEditorManager.registerEditor(String.class, JdkHomeEditor::new, JdkHomeEditor.JDK_HOME_CONTEXT);
		CellEditorManager.registerEditor(String.class, JavadocEditor::new, JavadocEditor.JAVADOC_DIRECTORY_CONTEXT);	
		CellEditorManager.registerEditor(String.class, () -> new TextFieldCellEditor(String.class), PLAIN_STRING_CONTEXT);
    }
	
	private SettingsHolder<C> jdkList;
	
	/** Most recent directory, for jdk home directory choosers */
	private static File lastDirectory;
	public JdkTableModel(Component parent, SettingsHolder<C> _jdkList) {
		super(parent);
		jdkList=_jdkList;
	}

	/**
	 * Lets the user choose a home directory and adds a new JDK for it.
	 * @param jdkName Name for the JDK. If null, a name is derived from the JDK version.
	 * @return The new row, or null if no valid directory was chosen
	 */
	public JdkRow<C> addJdk(String jdkName) {
		// Starts from a new config from the settings. It is only added to the table once the
		// chosen home passes validation.
		C config=(C) jdkList.getProjectSettings().getProject();
		String home=chooseDirectory(ProductInfo.getDirectory(), EditorMessages.getString("choose.jdk.home.dir.title")); //$NON-NLS-1$
		if (home==null || !validateJdkHome(home, config)) {
			return null;
		}
		// An explicit name is set after validation, so it replaces any version-derived name.
		if (jdkName!=null) {
			config.setName(jdkName);
		}
		JdkRow<C> row=new JdkRow<>(config, this);
		row.refreshVersion();
		focusRow(row);
		modified();
		return row;
	}
	
	/** Loads JDKs into the table */
	public void setJdks(List<C> jdks) {
		List<JdkRow<C>> rows=new ArrayList<>(jdks.size());
		for (C config: jdks) {
			// Rows hold copies from getParent(), so table edits reach the settings only through
			// applySize.
			rows.add(new JdkRow<>(copyJdk(config),this));
		}
		setRows(rows);
	}
	
	/** Copies an JDK */
	public C copyJdk(C config) {
		return (C) config.getParent();
	}
	
	/** Gets the current set of JDKs */
	public List<C> getJdks() {
		List<JdkRow<C>> rows=getRows();
		List<C> jdks=new ArrayList<>(rows.size());
		for (JdkRow<C> row: rows) {
			jdks.add(row.getJdk());
		}
		return jdks;
	}
	
	/** Gets the columns for this table */
	@Override
	public ColumnDef[] getColumns() {
		return JdkColumn.values();
	}
	
	/** Adds a new row to this model */
	@Override
	public void onAdd() {
		JdkRow<C> newRow = addJdk(null);
		if (newRow != null) {
			editCellAt2(newRow, JdkColumn.NAME.ordinal());
		}
	}
	
	/** Gets the english noun for items in this table */
	@Override
	public String getItemNoun(boolean plural) {
		return plural ? "JDKs" : "JDK";
	}
	
	/** Gets a localized action description for editing */
	@Override
	protected String getEditActionDescription() {
		return EditorMessages.getString("edit.jdk.description");
	}
    
    /** Gets a localized action title for adding */
    @Override
    protected String getAddActionText() {
        return EditorMessages.getString("add.jdk.action");
    }
    
    /** Gets a localized action descriptions for adding */
    @Override
    protected String getAddActionDescription() {
        return EditorMessages.getString("add.jdk.description");
    }
    
    /** Gets the localized alert for deleting jdks */
    @Override
    protected String getDeleteItemsText(int numItems) {
        return EditorMessages.getString("delete.jdks.alert", numItems);
    }
	
	/**
	 * Allows the user to choose a JDK home directory.
	 * @param defaultDirectory Suggested directory, if null or empty the last used directory will be used.
	 */
	public String chooseDirectory(File defaultDirectory, String chooserTitle) {
		DirectoryChooser c=DirectoryChooser.create().parent(this)
			.allowFilesOnMac(true).fileHidingEnabled(false)
			.currentDirectory(defaultDirectory==null || defaultDirectory.length()==0
				? lastDirectory
				: defaultDirectory);
		c = c.title(chooserTitle);

		if (c.select()) {
			File home=c.getSelectedDirectory();	
			if (home.exists() && home.isDirectory()) {
				// The parent is remembered, so the next chooser opens beside this JDK.
				lastDirectory=home.getParentFile();
				return home.getAbsolutePath();
			} else {
				Dialogs.getInstance().showAlert(this, EditorMessages.getString("no.jre.directory.selected.alert"), //$NON-NLS-1$
					EditorMessages.getString("no.jre.directory.selected.message"),  //$NON-NLS-1$
					0);
			}
		}
		return null;
	}
	
	/** Ensures that the given JDK home directory is valid, setting its version */
	public boolean validateJdkHome(String home, C config) {
		JVMLocator.JVMLocation jvm = JVMLocator.getJVMLocation(new File(home));
		if (jvm==null) {
			Dialogs.getInstance().showAlert(this, EditorMessages.getString("no.jre.selected.alert"),  //$NON-NLS-1$
				EditorMessages.getTextBuilder("no.jre.selected.message", 
					"The directory\n\n{0}\n\ndoes not contain a valid JRE or JDK.").format(home),  //$NON-NLS-1$
				0);
			return false;
		}
		jvm.getVersion();
		// Version, JRE flag and home are written before the name is derived, because describeJdk
		// reads them.
		config.setDirectory(jvm.getVersion());	
		config.setRequired(!jvm.isJDK());
		config.setUrl(home);
		// Only an empty name is replaced. The derived name is then made unique against the current
		// rows.
		if (config.getName().length()==0) {
			String name=describeJdk(config);
			config.setName(name);
			// Ensure unique name
			NameUtils.makeUnique(config, getJdks());
		}
		// The JRE warning is skipped on macOS and when dialogs are silent.
		if (config.isRequired()
				&& !Util.isMacOS()
				&& !Dialogs.getInstance().isSilent()) {
			Dialogs.getInstance().showAlert(this, EditorMessages.getString("jdk.recommended.alert"), //$NON-NLS-1$
				EditorMessages.getTextBuilder("jdk.recommended.message", 
					"The directory\n\n{0}\n\ncontains a JRE.\n\nPlease note that full code completion functionality requires a JDK.")
					.format(home), 
				2);
		}
		return true;
	}
	
	/**
	 * Creates a default project name for JDK
	 * @return String like JRE 1.6 or JDK 1.6
	 */
	private String describeJdk(C config) {
		String version = config.getDirectory();
		String type = config.isRequired() ? "JRE " : "JDK ";
		// The version is cut to major.minor, for example "1.8.0_292" gives "JDK 1.8". A version
		// with at most one dot, such as "17", is kept whole.
		int dot=version.indexOf('.');
		if (dot<0) {
			return type+version;
		}
		dot=version.indexOf('.', dot+1);
		if (dot<0) {
			return type+version;
		}
		return type+version.substring(0, dot);
	}
	
	/** Updates the version for a row when the home directory is edited */
	public void refreshRow(JdkRow<C> row) {
		ConfigTableModel treeModel = getTreeModel();
		treeModel.fireTableCellUpdated(treeModel.getRowIndex(row), JdkColumn.JAVA_VERSION.ordinal());
	}
	
	/**
	 * Compares the name exactly, without trimming.
	 */
	public boolean hasJdkNamed(String name) {
		for (JdkRow<C> jdk: getRows()) {
			if (jdk.getJdk().getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
