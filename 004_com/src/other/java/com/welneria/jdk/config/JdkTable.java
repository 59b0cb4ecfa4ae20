/*
 * Editable table of JDK rows backed by a JdkManager. setJdks loads rows from given JDKs and
 * getJdks returns the rows' JDKs in order. addJdk creates a JDK from the store, lets the user pick
 * a home directory, and adds a row when a JVM is found there. configureFromDirectory fills in the
 * version, JRE flag, home and a unique generated name, and JdkRow's cell validation calls it too.
 * The parent of the last chosen directory is kept in a static field, shared by every table, for
 * the next chooser.
 */
package com.welneria.jdk.config;

import com.welneria.bundle.Messages;
import com.welneria.bundle.jdk.model.Jdk;
import com.welneria.bundle.jdk.model.JdkManager;
import com.welneria.framework.ApplicationContext;
import com.welneria.framework.gui.table.list.ColumnSpec;
import com.welneria.framework.gui.table.list.ListEditorBase;
import com.welneria.framework.gui.table.list.RowTableModel;
import com.welneria.framework.naming.UniqueNames;
import com.welneria.framework.util.ActionMenuItem;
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
 * A table for the list of JDKs.
 */
public class JdkTable<C extends Jdk> extends ListEditorBase<JdkRow<C>> {

//  ---------------------------------------------------------------------------------------------

  public static final EditorContext PLAIN_STRING_CONTEXT = new EditorContext("plainString");
  
  static {
    // Runs when the class loads, so the editor contexts named in JdkColumn resolve to these
    // editors before any table is shown.
    CellEditorManager.registerEditor(String.class, HomeDirectoryEditor::new, HomeDirectoryEditor.HOME_CONTEXT);
    CellEditorManager.registerEditor(String.class, JavadocDirectoryEditor::new, JavadocDirectoryEditor.JAVADOC_CONTEXT);
    CellEditorManager.registerEditor(String.class, () -> new TextFieldCellEditor(String.class), PLAIN_STRING_CONTEXT);
  }    

//  ---------------------------------------------------------------------------------------------

  private static File lastDirectory;

//  ---------------------------------------------------------------------------------------------

  private JdkManager<C> jdkManager;

//  ---------------------------------------------------------------------------------------------

  public JdkTable(Component parent, JdkManager<C> jdkManager) {
    super(parent);
    this.jdkManager = jdkManager;
  }

//  ---------------------------------------------------------------------------------------------

  /**
   * @param name the default name of the JDK. pass null to use the default name for the installation.
   * @return the row for the new JDK, or null if no JDK was added.
   */
  public JdkRow<C> addJdk(String name) {
    C newJdk = jdkManager.getStore().createJdk();
    // A canceled or invalid choice, or a directory without a JVM, adds nothing and returns null.
    String homeDirectory = chooseDirectory(ActionMenuItem.getDefaultDirectory(), Messages.get("choose.jdk.home.dir.title"));
    if(homeDirectory != null && configureFromDirectory(homeDirectory, newJdk)) {
      // A given name replaces whatever configureFromDirectory generated; JdkDialog passes the
      // unconfigured drop down name here.
      if(name != null) {
        newJdk.setName(name);
      }
      JdkRow<C> row = new JdkRow<C>(newJdk, this);
      // New JDKs start with the online Javadoc location for their version.
      row.syncJavadocDirectory();
      addRow(row);
      modified();
      return row;
    }
    return null;
  }
  
  public void setJdks(List<C> jdks) {
    List<JdkRow<C>> rows = new ArrayList<>(jdks.size());
    for(C jdk : jdks) {
      // Each row wraps what resolveJdk returns, and getJdks later returns those same objects.
      rows.add(new JdkRow<>(resolveJdk(jdk), this));
    }
    setRows(rows);
  }

  public C resolveJdk(C jdk) {
    return (C)jdk.copy();
  }

  public List<C> getJdks() {
    List<JdkRow<C>> rows = getRows();
    List<C> jdks = new ArrayList<>(rows.size());
    for(JdkRow<C> row : rows) {
      // These are the objects the rows edited, in row order; JdkDialog writes this list to the
      // store on OK.
      jdks.add((C)row.getJdk());
    }
    return jdks;
  }

//  ---------------------------------------------------------------------------------------------

  @Override
  public ColumnSpec[] getColumns() {
    return JdkColumn.values();
  }

  @Override
  public void addNewRow() {
    // A null name lets configureFromDirectory generate one; editing then starts in the name cell
    // so the user can adjust it.
    JdkRow<C> newRow = addJdk(null);
    if(newRow != null) {
      editCell(newRow, JdkColumn.NAME.ordinal());
    }
  };

  @Override
  public String getItemName(boolean plural) {
    return plural ? "JDKs" : "JDK";
  }

  @Override
  protected String getEditDescription() {
    return Messages.get("edit.jdk.description");
  }

  @Override
  protected String getAddText() {
    return Messages.get("add.jdk.action");
  }

  @Override
  protected String getAddDescription() {
    return Messages.get("add.jdk.description");
  }

  @Override
  protected String getDeleteQuestion(int numSelected) {
    return Messages.format("delete.jdks.alert", numSelected);
  }

//  ---------------------------------------------------------------------------------------------

  /**
   * @param initialDirectory the initial directory value. pass null to use the default.
   * @return the name of the directory that was selected, or null if no valid directory was selected.
   */
  public String chooseDirectory(File initialDirectory, String title) {
    DirectoryChooser chooser = DirectoryChooser.create()
        .parent(this)
        .allowFilesOnMac(true)
        .fileHidingEnabled(false)
        .currentDirectory(initialDirectory == null || initialDirectory.getPath().length() == 0 ? lastDirectory : initialDirectory)
        .title(title);
    if(chooser.select()) {
      File directory = chooser.getSelectedDirectory();
      // A confirmed choice that is missing or is not a directory gets an error message and null,
      // as a cancel does.
      if(directory.exists() && directory.isDirectory()) {
        // The parent is remembered, so the next chooser opens beside this JDK rather than inside
        // it, showing its sibling installations.
        lastDirectory = directory.getParentFile();
        return directory.getAbsolutePath();
      }
      ApplicationContext.getInstance().showMessage(this, Messages.get("no.jre.directory.selected.alert"), 
          Messages.get("no.jre.directory.selected.message"), 
          0);
    }    
    return null;
  }

  public boolean configureFromDirectory(String directory, C jdk) {
    JVMLocator.JVMLocation jvmLocation = JVMLocator.getJVMLocation(new File(directory));
    // No JRE or JDK was found: the user is told and the JDK is left unchanged.
    if(jvmLocation == null) {
      ApplicationContext.getInstance().showMessage(this, Messages.get("no.jre.selected.alert"), 
          Messages.getPattern("no.jre.selected.message", 
              "The directory\n\n{0}\n\ndoes not contain a valid JRE or JDK.").format(directory), 
          0);
      return false;
    }
    String version = jvmLocation.getVersion();
    jdk.setVersion(jvmLocation.getVersion());
    jdk.setJre(!jvmLocation.isJDK());
    jdk.setJavaHome(directory);
    // Only an empty name is replaced, so a name the user typed survives a change of home
    // directory; the generated name is made unique against the rows already in the table.
    if(jdk.getName().length() == 0) {
      jdk.setName(generateJdkName(jdk));
      UniqueNames.makeUnique(jdk, getJdks());
    }
    // The JRE warning is skipped on macOS and in quiet mode; either way configuration succeeds.
    if(jdk.isJre() && !Util.isMacOS()) {
      if(!ApplicationContext.getInstance().isQuietMode()) {        
        ApplicationContext.getInstance().showMessage(this, Messages.get("jdk.recommended.alert"), 
            Messages.getPattern("jdk.recommended.message", 
                "The directory\n\n{0}\n\ncontains a JRE.\n\n" +
                "Please note that full code completion functionality requires a JDK.").format(directory), 
            2);
      }
    }
    return true;
  }

  /**
   * Keeps the version up to its second dot: "1.8.0_292" gives "JDK 1.8", "17.0.2" gives "JDK
   * 17.0", and "21" or "11.0" stay whole, with "JRE " as the prefix when the JVM is not a JDK.
   */
  private String generateJdkName(C jdk) {
    String version = jdk.getVersion();
    String prefix = jdk.isJre() ? "JRE " : "JDK ";
    int firstDot = version.indexOf('.');
    if(firstDot < 0) {
      return prefix + version;
    }
    int secondDot = version.indexOf('.', firstDot + 1);
    if(secondDot < 0) {
      return prefix + version;
    }
    return prefix + version.substring(0, secondDot);
  }

  public void refreshVersion(JdkRow row) {
    RowTableModel model = getTableModel();
    // Updates only the version cell of that row, after configureFromDirectory changed its version.
    int rowIndex = model.getRowIndex(row);
    model.fireTableCellUpdated(rowIndex, JdkColumn.JAVA_VERSION.ordinal());
  }
  
  /**
   * Exact, case-sensitive match over all rows, including a row that is being renamed.
   */
  public boolean hasJdkNamed(String newValue) {
    for(JdkRow<C> row : getRows()) {
      if(row.getJdk().getName().equals(newValue)) {
        return true;
      }
    }
    return false;
  }

}
