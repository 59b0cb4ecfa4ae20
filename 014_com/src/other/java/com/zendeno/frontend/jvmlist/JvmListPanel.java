package com.zendeno.frontend.jvmlist;

import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.list.table.Column;
import com.welneria.framework.gui.list.table.TableListPanel;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.selection.NameUtil;
import com.welneria.framework.util.FileChooserUtil;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.jidesoft.grid.CellEditorManager;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.jvmlist.action.PurgeAction;
import com.zendeno.frontend.jvmlist.action.SearchAction;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.platform.PlatformUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A {@link TableListPanel} customized for JVMs.
 */
public class JvmListPanel extends TableListPanel<JvmRow> {
  private JComponent parentComponent;
  private boolean editable;
  private boolean buttonsVisible;

  private String currentName = "";
  private String currentHome = "";

  private SearchAction searchAction;
  private PurgeAction purgeAction;


  // register editors for String and ModeDefinition
  static {
    // Registered once per class load, so every table built afterwards edits String and
    // ModeDefinition cells with these editors.
    CellEditorManager.registerEditor(String.class, StringCellEditor::new, StringCellEditor.DEFAULT_EDITOR);
    CellEditorManager.registerEditor(ModeDefinition.class, ModeDefinitionCellEditor::new);
  }

  /**
   * Constructor.
   * @param parentComponent the parent component.
   * @param editable controls whether the table is editable
   * @param buttonsVisible controls whether the tools are available as buttons
   */
  public JvmListPanel(JComponent parentComponent, boolean editable, boolean buttonsVisible) {
    super(parentComponent);
    this.parentComponent = parentComponent;
    this.editable = editable;
    this.buttonsVisible = buttonsVisible;
    // Runs after the fields are assigned, because initPanel may call overridden hooks such as
    // isEditable and createActions that read them.
    initPanel();
  }

  /**
   * Load JVMs into the table.
   * @param jvms the JVMs to load
   */
  public void loadJvms(List<JreInstall> jvms) {
    // Each row keeps a reference to this panel; a null list throws here.
    List<JvmRow> rows = new ArrayList<>(jvms.size());
    for (JreInstall jvm : jvms)
      rows.add(new JvmRow(jvm, this));
    setRows(rows);
  }

  /**
   * Return a list of JVM definitions that are defined in this table.
   */
  public List<JreInstall> getJvms() {
    List<JvmRow> rows = getRows();
    List<JreInstall> jvms = new ArrayList<JreInstall>(rows.size());
    for (JvmRow row : rows)
      jvms.add(row.getInstall());
    return jvms;
  }

  /**
   * @return the name for the current JRE.
   */
  public String getCurrentName() {
    return currentName;
  }

  /**
   * Set the name for the current JRE.
   */
  public void setCurrentName(String currentName) {
    this.currentName = currentName;
  }

  /**
   * @return the home for the current JRE.
   */
  public String getCurrentHome() {
    return currentHome;
  }

  /**
   * Set the home for the current JRE.
   */
  public void setCurrentHome(String currentHome) {
    this.currentHome = currentHome;
  }

  //
  // Overridden
  //

  // map columns
  @Override
  public Column[] getColumns() {
    return JvmColumn.values();
  }

  // add a new row
  @Override
  public void addNewRow() {

    // choose JDK home directory
    JreInstall jre = new JreInstall();
    String path = chooseJdkDirectory();
    // Validation runs only when a directory was chosen; a failing home leaves the table untouched.
    if (path != null && setHomeAndValidate(path, jre)) {
      // add row
      addRow(new JvmRow(jre, this));
      modified();
    }

  }

  // create actions
  @Override
  protected void createActions() {
    super.createActions();

    // search
    searchAction = new SearchAction(this);
    // Controls whether the action shows up as a toolbar button; the key binding is unaffected.
    searchAction.putValue("buttonVisible", buttonsVisible);

    // purge
    purgeAction = new PurgeAction(this);
    purgeAction.putValue("buttonVisible", buttonsVisible);
  }

  // table editable/read-only
  @Override
  protected boolean isEditable() {
    return editable;
  }

  // additional key strokes
  @Override
  protected void registerKeyStrokes() {
    super.registerKeyStrokes();

    // search
    ActionBinder.bind(1, this, searchAction);
  }

  // create buttons
  @Override
  protected void createButtons(ToolBarBuilder bl) {
    super.createButtons(bl);

    // The separator sets the search and purge buttons apart from the inherited buttons.
    bl.addSeparator(ToolBarBuilder.PRIORITY_NORMAL);

    // search
    bl.addAction(searchAction, ToolBarBuilder.PRIORITY_NORMAL);

    // purge
    bl.addAction(purgeAction, ToolBarBuilder.PRIORITY_NORMAL);
  }

  // name for elements
  @Override
  public String getElementName(boolean plural) {
    return plural ? "JVMs" : "JVM";
  }

  // do not layout icons in rows
  @Override
  protected boolean isRowIconLayout() {
    return false;
  }

  //
  // Helpers
  //

  // parent directory of the last chosen JDK directory
  private static File lastJdkDirectory;

  /**
   * Choose a JDK directory.
   * @return the path or null if no existing directory has been chosen
   */
  String chooseJdkDirectory() {

      // A directory given by FileChooserUtil takes precedence over the remembered parent of the
      // last pick, which may still be null.
      File dir = FileChooserUtil.getInitialDirectory();
      DirectoryChooser chooser = DirectoryChooser.create().
              parent(parentComponent).
              currentDirectory(dir == null ? lastJdkDirectory : dir).
              title("Choose JDK home directory");

    if (chooser.select()) {

      // get directory
      File directory = chooser.getSelectedDirectory();
      // A chosen path that does not exist or is not a directory is treated like a cancelled
      // dialog.
      if (directory.exists() && directory.isDirectory()) {

        // remember parent directory
        lastJdkDirectory = directory.getParentFile();

        // On this platform the "Contents/Home" subdirectory is used as the home when it exists,
        // otherwise the chosen directory itself.
        if (PlatformUtils.current.isAix()) {
          File h = new File(directory, "Contents/Home");
          if (h.exists() && h.isDirectory())
            directory = h;
        }

        return directory.getAbsolutePath();
      }
    }

    // no directory of choice
    return null;
  }

  /**
   * Set the home of a {@link JreInstall} object and validate it.
   * @param home the home to validate
   * @param jre the {@link JreInstall} object to store the home in
   * @return <code>true</code> if the install is valid
   */
  boolean setHomeAndValidate(String home, JreInstall jre) {
    // Saved so a failed validation can restore the previous java path; the new home stays set.
    String oldJavaPath = jre.getJavaPath();
    jre.setHome(home);
    if (!PathListSupport.validateInstall(jre, parentComponent, false)) {
      jre.setJavaPath(oldJavaPath);
      return false;
    }
    // Called only after successful validation, so the name is made unique against the current
    // rows.
    NameUtil.makeUnique(jre, getJvms());
    return true;
  }

  //
  // Actions
  //

  /**
   * Search file system for JVMs.
   */
  public void searchFileSystem() {
    JvmWizard wizard = new JvmWizard(this);
    // The owner is null when the parent component has no StackedDialog ancestor.
    wizard.setOwnerWindow((StackedDialog) SwingUtilities.getAncestorOfClass(StackedDialog.class, parentComponent));
    if (!wizard.onLookAndFeelChanged()) {
      wizard.installResizeGuard();
      repaint();
    }
  }

  /**
   * Remove all JVMs that don't exist anymore from the list.
   */
  public void purgeMissingJvms() {
    List<JvmRow> rows = getRows();
    int count = 0;
    // Rows are removed through the table model while iterating the list from getRows.
    for (JvmRow row : rows) {
      String homePath = row.getInstall().getHome();
      File homeDir = new File(homePath);
      if (!homeDir.exists()) {
        getTableModel().removeRow(row);
        count += 1;
      }
    }

    // For example, a count of 2 gives "2 JREs have been purged from the list".
    String se = count == 0 ? "All JREs in the list still exist." :
      (String.valueOf(count) + " JRE" + (count == 1 ? "" : "s") + " have been purged from the list");
    IconLoader.showMessage(this, se, null, JOptionPane.INFORMATION_MESSAGE);
  }

}
