/*
 * Shows the configured JVMs as an editable table with insert, remove, move, set-default and search
 * controls, and converts between JvmConfig lists and JvmRow rows. Rows, cell editors and the
 * search wizard call back into it: chooseJdkDirectory picks a home directory, setAndValidateHome
 * checks one, and getDefaultJvmName drives the bold styling of rows. The default JVM is tracked
 * only by its display name.
 */
package com.zendeno.frontend.jvmsettings;

import com.app.ui.BaseDialog;
import com.app.ui.ButtonUtils;
import com.app.common.ui.Context;
import com.app.ui.KeyBindings;
import com.app.ui.ToolButtons;
import com.A.A.B.chooser.EntryNames;
import com.grid.tree.ColumnSpec;
import com.grid.tree.ExpandableTablePane;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.jvmsettings.config.JvmConfig;
import com.zendeno.frontend.jvmsettings.config.JvmTableModel;
import com.zendeno.frontend.jvm.JvmMode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.CellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class JvmListPanel extends ExpandableTablePane<JvmRow>
{
	private static final Icon DEFAULT_ICON = FrontendApplication.loadImageIcon("default_16.png");
	private static final Icon SEARCH_ICON = FrontendApplication.loadImageIcon("search_16.png");
	private static final KeyStroke SET_DEFAULT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_MASK);
	private static final KeyStroke SEARCH_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK);

	/**
	 * Runs once per class load. JvmHomeCellEditor is registered only for String cells that carry
	 * its context, which is the JVM_HOME column; JvmModeCellEditor is registered for every JvmMode
	 * cell.
	 */
	static
	{
		CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
			public CellEditor create()
			{
				return new JvmHomeCellEditor();
			}
		}, JvmHomeCellEditor.CONTEXT);
		CellEditorManager.registerEditor(JvmMode.class, new CellEditorFactory() {
			public CellEditor create()
			{
				return new JvmModeCellEditor();
			}
		});
	}

	private JComponent	parentComponent;
	private boolean		showSetDefault;
	private boolean		showSearch;

	protected JButton		setDefaultButton;
	protected JMenuItem		setDefaultMenuItem;
	protected JButton		searchButton;

	/**
	 * Static, so every panel's chooser opens where the last successful choice in any panel was
	 * made.
	 */
	private static File lastDirectory;

	/**
	 * Each JvmRow compares its display name against this value to choose the bold style.
	 */
	private String defaultJvmName = "";

	private String filter = "";

	public JvmListPanel(JvmTableModel model, JComponent parentComponent, boolean showSetDefault, boolean showSearch)
	{
		super(model);
		this.parentComponent = parentComponent;
		this.showSetDefault = showSetDefault;
		this.showSearch = showSearch;

		// initialize() is called after the flags are stored; createComponents reads those flags to
		// set button visibility.
		initialize();
	}

	public JvmListPanel(JComponent parentComponent, boolean showSetDefault, boolean showSearch)
	{
		this(new JvmTableModel(), parentComponent, showSetDefault, showSearch);
	}

	public void setJvms(List<JvmConfig> jvms)
	{
		// Each config is wrapped in a new row tied to this panel, and the new rows replace all
		// existing ones.
		List<JvmRow> rows = new ArrayList<JvmRow>(jvms.size());
		for(JvmConfig jvm : jvms)
			rows.add(new JvmRow(jvm, this));
		setRows(rows);
	}

	public List<JvmConfig> getJvms()
	{
		// Returns a new list in table order that holds the rows' own config objects, so changing
		// those objects changes the table data.
		List<JvmRow> rows = getRows();
		List<JvmConfig> jvms = new ArrayList<JvmConfig>(rows.size());
		for(JvmRow row : rows)
			jvms.add(row.getJvm());
		return jvms;
	}

	public String getDefaultJvmName()
	{
		return defaultJvmName;
	}

	public void setDefaultJvmName(String defaultJvmName)
	{
		this.defaultJvmName = defaultJvmName;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();

		// The button and the menu item both trigger the same action; any other source goes to the
		// superclass handling.
		if(source == setDefaultButton || source == setDefaultMenuItem)
			setDefaultFromSelection();
		else if(source == searchButton)
			searchJres();
		else
			super.actionPerformed(event);
	}

	public ColumnSpec[] getColumnSpecs()
	{
		return JvmColumn.values();
	}

	protected void onInsert()
	{
		JvmConfig jvm = new JvmConfig();

		// Passing null starts the chooser at lastDirectory; if the chooser is cancelled or
		// validation fails, no row is added.
		String jvmHome = chooseJdkDirectory(null);

		if(jvmHome != null && setAndValidateHome(jvmHome, jvm))
		{
			addRow(new JvmRow(jvm, this));
			onDataChanged();
		}
	}

	protected void createComponents()
	{
		// These components are created before super.createComponents(), because createButtonBar
		// and populatePopupMenu refer to them.
		setDefaultButton = new JButton(DEFAULT_ICON);
		setDefaultButton.setToolTipText("Set default JVM for new sessions" + KeyBindings.getAcceleratorSuffix(SET_DEFAULT_KEY));
		ToolButtons.styleToolButton(setDefaultButton);
		setDefaultMenuItem = new JMenuItem("Set Default", DEFAULT_ICON);
		setDefaultMenuItem.setAccelerator(SET_DEFAULT_KEY);

		searchButton = new JButton(SEARCH_ICON);
		searchButton.setToolTipText("Search file system for JREs and JDKs" + KeyBindings.getAcceleratorSuffix(SEARCH_KEY));
		ToolButtons.styleToolButton(searchButton);

		super.createComponents();

		// Visibility is set after the superclass has built its components; the insert button
		// follows showSetDefault rather than a separate flag.
		searchButton.setVisible(showSearch);
		getInsertButton().setVisible(showSetDefault);
		setDefaultButton.setVisible(showSetDefault);
		setDefaultMenuItem.setVisible(showSetDefault);
	}

	protected void populatePopupMenu()
	{
		super.populatePopupMenu();
		getPopupMenu().add(setDefaultMenuItem);
	}

	protected void addListeners()
	{
		super.addListeners();

		setDefaultButton.addActionListener(this);
		setDefaultMenuItem.addActionListener(this);
		searchButton.addActionListener(this);
	}

	protected void bindKeyStrokes()
	{
		super.bindKeyStrokes();

		int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		KeyBindings.createActionBinding(condition, setDefaultButton, this, this, SET_DEFAULT_KEY.getKeyCode(), SET_DEFAULT_KEY.getModifiers());
		KeyBindings.createActionBinding(condition, searchButton, this, this, SEARCH_KEY.getKeyCode(), SEARCH_KEY.getModifiers());
	}

	protected Box createButtonBar()
	{
		// Button bar order: insert, remove, set default, a 10-pixel gap, search, then glue that
		// pushes move up and move down to the bottom.
		return ButtonUtils.verticalBox(new Component[] {getInsertButton(), getRemoveButton(), setDefaultButton, Box.createVerticalStrut(10), searchButton, Box.createVerticalGlue(),
								   getMoveUpButton(), getMoveDownButton()}, 0);
	}

	protected void refreshState()
	{
		super.refreshState();

		// Set default needs exactly one selected row; zero or several selected rows disable it.
		boolean singleRowSelected = (getTable().getSelectedRowCount() == 1);

		setDefaultButton.setEnabled(singleRowSelected);
	}

	protected String getItemName(boolean plural)
	{
		return (plural) ? "JVMs" : "JVM";
	}

	protected boolean shouldInitialize()
	{
		return false;
	}

	String chooseJdkDirectory(File homeDir)
	{
		// A null start falls back to the remembered directory, which stays null until the first
		// successful choice.
		if(homeDir == null)
			homeDir = lastDirectory;

		JFileChooser dialog = new Context(homeDir);
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dialog.setDialogTitle("Choose JDK home directory");

		if(dialog.showDialog(parentComponent, "Choose") == JFileChooser.APPROVE_OPTION)
		{
			File jvmHomeDir = dialog.getSelectedFile();
			// A selection that does not exist or is not a directory is handled like a cancel and
			// returns null.
			if(jvmHomeDir.exists() && jvmHomeDir.isDirectory())
			{
				// Stores the parent directory; for example, choosing /opt/jdk makes the next
				// chooser open in /opt.
				lastDirectory = jvmHomeDir.getParentFile();
				return jvmHomeDir.getAbsolutePath();
			}
		}

		return null;
	}

	boolean setAndValidateHome(String home, JvmConfig jvm)
	{
		// The saved home is read before setHome so that a rejected home can be rolled back with
		// restoreHome.
		String oldHome = jvm.getSavedHome();

		jvm.setHome(home);

		if(jvm.isValidHome(parentComponent))
		{
			// Runs only when the home is valid; the current list from getJvms may include this
			// same config when an existing row is being edited.
			EntryNames.makeUnique(jvm, getJvms());
			return true;
		}
		else
		{
			jvm.restoreHome(oldHome);
			return false;
		}
	}

	private void setDefaultFromSelection()
	{
		int[] selectedRows = getTable().getSelectedRows();
		if(selectedRows.length == 1)
		{
			int row = selectedRows[0];
			TreeTableModel model = getTreeTableModel();

			// The old default's index is looked up before defaultJvmName changes, so both the old
			// and new rows can be redrawn.
			int oldIndex = indexOfJvm(defaultJvmName);

			JvmRow jvmRow = (JvmRow)model.getRowAt(row);
			defaultJvmName = jvmRow.getJvm().getDisplayName();

			onDataChanged();

			// Example: with the default at row 2 and row 0 selected, rows 0 and 2 are both updated
			// so the bold style moves; an old index of -1 means no row had the old name.
			model.fireTableRowsUpdated(row, row);

			if(oldIndex > -1)
				model.fireTableRowsUpdated(oldIndex, oldIndex);
		}
	}

	private int indexOfJvm(String name)
	{
		// The first child of the root row with a matching display name wins; -1 is returned when
		// none matches.
		List rows = getRootRow().getChildren();
		int index = 0;
		for(Iterator iterator = rows.iterator(); iterator.hasNext(); index++)
		{
			JvmRow row = (JvmRow)iterator.next();
			if(row.getJvm().getDisplayName().equals(name))
				return index;
		}

		return -1;
	}

	public void searchJres()
	{
		JvmSearchWizard wizard = new JvmSearchWizard(this);
		// The wizard's parent is the nearest BaseDialog above parentComponent, or null when there
		// is none.
		wizard.setParentDialog((BaseDialog)SwingUtilities.getAncestorOfClass(BaseDialog.class, parentComponent));
		// finishSearch and a repaint run only when the wizard reports that it is not completed.
		if(!wizard.isCompleted())
		{
			wizard.finishSearch();
			repaint();
		}
	}

	/**
	 * Removes the rows whose JVM home no longer exists and reports how many were removed.
	 */
	public void purgeMissingJvms()
	{
		int count = 0;
		// getRows returns a new list, so rows can be removed through the model while iterating it.
		for(JvmRow row : getRows())
		{
			if(!new File(row.getJvm().getHome()).exists())
			{
				getModel().removeRow(row);
				count++;
			}
		}

		// Example: a count of 1 gives "1 JRE have been purged from the list", and a count of 3
		// gives "3 JREs have been purged from the list".
		String message = (count == 0) ? "All JREs in the list still exist." :
			(count + " JRE" + (count == 1 ? "" : "s") + " have been purged from the list");
		FrontendUtil.showMessage(this, message, JOptionPane.INFORMATION_MESSAGE);
	}
}
