/*
 * Table of JDK rows. A static block registers the cell editors for the three editor contexts that
 * JdkColumn uses. addJdk creates a JDK through the environment, asks for a home, validates it
 * (which fills version, JRE flag, home and a unique generated name) and appends a row. setJdks
 * wraps copies, so the environment's objects change only when getJdks is written back. The last
 * chosen parent directory is shared by all instances.
 */
package com.welneria.jdk.config;

import com.welneria.editor.javacode.model.ClassPathBuilder;
import com.welneria.editor.javacode.model.EnvironmentProvider;
import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.table.row.ColumnSpec;
import com.welneria.framework.gui.table.row.RowTable;
import com.welneria.framework.gui.table.row.RowTableModel;
import com.welneria.framework.selection.NameUtil;
import com.welneria.framework.util.SystemPaths;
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

public class JdkTable<C extends ClassPathBuilder>
	extends RowTable<JdkRow<C>>
{
	public static final EditorContext PLAIN_STRING_CONTEXT = new EditorContext("plainString");
	/**
	 * Static, so every chooser in the application starts from the last location picked in any
	 * JdkTable.
	 */
	private static File lastDirectory;

	private EnvironmentProvider<C> jdkProvider;

	static
	{
		CellEditorManager.registerEditor(String.class, () -> new JavaHomeEditor(), JavaHomeEditor.CONTEXT);
		CellEditorManager.registerEditor(String.class, () -> new JavadocDirectoryEditor(),
			JavadocDirectoryEditor.JAVADOC_CONTEXT);
		CellEditorManager.registerEditor(String.class, () -> new TextFieldCellEditor(String.class), PLAIN_STRING_CONTEXT);
	}

	public JdkTable(Component parent, EnvironmentProvider<C> jdkProvider)
	{
		super(parent);
		this.jdkProvider = jdkProvider;
	}

	public JdkRow<C> addJdk(String name)
	{
		// The new JDK belongs only to this table until the table's list is written back to the
		// environment.
		C jdk = (C)jdkProvider.getEnvironment().createJdk();
		String path = chooseDirectory(SystemPaths.getDefaultDirectory(), "Choose JDK home directory");
		if (path == null || !validateJdkHome(path, jdk))
			return null;
		// A given name replaces the generated one as passed.
		if (name != null)
			jdk.setName(name);
		JdkRow<C> row = new JdkRow<>(jdk, this);
		addRow(row);
		modified();
		return row;
	}

	public List<C> getJdks()
	{
		List<JdkRow<C>> rows = getRows();
		List<C> jdks = new ArrayList<C>(rows.size());
		for (JdkRow<C> row : rows)
			jdks.add(row.getJdk());
		return jdks;
	}

	public void setJdks(List<C> jdks)
	{
		List<JdkRow<C>> rows = new ArrayList<JdkRow<C>>(jdks.size());
		for (C jdk : jdks)
			rows.add(new JdkRow<>(copyJdk(jdk), this));
		setRows(rows);
	}

	public C copyJdk(C jdk)
	{
		return (C)jdk.copy();
	}

	@Override
	public ColumnSpec[] getColumns()
	{
		return JdkColumn.values();
	}

	@Override
	public void addNewRow()
	{
		JdkRow<C> row = addJdk(null);
		if (row != null)
			editCell(row, JdkColumn.NAME.ordinal());
	}

	@Override
	public String getItemName(boolean plural)
	{
		return plural ? "JDKs" : "JDK";
	}

	public String chooseDirectory(File initialDir, String title)
	{
		DirectoryChooser directoryChooser = DirectoryChooser.create().parent(this)
			.currentDirectory(initialDir == null || initialDir.length() == 0 ? lastDirectory : initialDir)
			.title(title);
		if (directoryChooser.select())
		{
			File selectedPath = directoryChooser.getSelectedDirectory();
			if (selectedPath.exists() && selectedPath.isDirectory())
			{
				// The parent is remembered so the next chooser opens next to the chosen home,
				// where other JDKs often sit.
				lastDirectory = selectedPath.getParentFile();
				return selectedPath.getAbsolutePath();
			}
		}
		return null;
	}

	public boolean validateJdkHome(String path, C jdk)
	{
		JVMLocator.JVMLocation location = JVMLocator.getJVMLocation(new File(path));
		// JVMLocator returns null when the directory holds no recognizable JRE or JDK.
		if (location == null)
		{
			FrameworkApplication.getInstance().showMessage(this, "No JDK or JRE selected",
				"The directory\n\n" + path + "\n\ndoes not contain a valid JRE or JDK.", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		location.getVersion();
		jdk.setVersion(location.getVersion());
		jdk.setJre(!location.isJDK());
		jdk.setHome(path);
		// Only a JDK without a name gets one; it is made unique against the table's current rows,
		// not the environment.
		if (jdk.getName().length() == 0)
		{
			jdk.setName(generateJdkName(jdk));
			NameUtil.makeUnique(jdk, getJdks());
		}
		// The JRE warning is skipped on macOS and never rejects the path; true is still returned.
		if (jdk.isJre() && !Util.isMacOS())
			FrameworkApplication.getInstance().showMessage(this, "JDK recommended",
				"The directory\n\n" + path
						+ "\n\ncontains a JRE.\n\nPlease note that full code completion functionality requires a JDK.",
				JOptionPane.WARNING_MESSAGE);
		return true;
	}

	private String generateJdkName(C jdk)
	{
		String version = jdk.getVersion();
		String prefix;
		if (jdk.isJre())
			prefix = "JRE ";
		else
			prefix = "JDK ";
		// Keeps up to the second dot: "11.0.2" gives "JDK 11.0", "1.8.0_292" gives "JDK 1.8", and
		// "17" gives "JDK 17".
		int index = version.indexOf('.');
		if (index < 0)
			return prefix + version;
		int index2 = version.indexOf('.', index + 1);
		if (index2 < 0)
			return prefix + version;
		return prefix + version.substring(0, index2);
	}

	public void updateVersion(JdkRow<C> row)
	{
		RowTableModel model = getModel();
		int rowIndex = model.getRowIndex(row);
		// Only the version cell of that row is repainted, using the column's ordinal as its index.
		model.fireTableCellUpdated(rowIndex, JdkColumn.JAVA_VERSION.ordinal());
	}

	public boolean hasJdkNamed(String name)
	{
		for (JdkRow<C> row : getRows())
		{
			// Exact, case-sensitive comparison of names.
			if (row.getJdk().getName().equals(name))
				return true;
		}
		return false;
	}
}
