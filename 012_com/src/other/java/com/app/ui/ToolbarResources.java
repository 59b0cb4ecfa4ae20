package com.app.ui;

import com.welneria.framework.gui.AppFileChooser;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileFilter;

/**
 * Base class for file-paths selection widgets. The files appear in a list and
 * the user can select files using a JFileChooser instance. The paths can also
 * be copied from the clipboard using the Paste button.
 * 
 * <p>The {@link #getFileSelectionMode()} method returns the selection mode
 * used by the file chooser and by the clipboard paste.</p>
 */
public abstract class ToolbarResources extends ListPanel<File> {
  private static final Icon COPY_ICON = ToolButtons.loadIcon("copy.png");
  /** Last directory used by the panel */
  private static File lastDirectory;
  /** Chooser for selecting the files */
  private JFileChooser chooser;
  private JButton pasteButton;

  protected static File getLastDirectory() {
    return lastDirectory;
  }

  /**
   * Every instance shares lastDirectory, so one chooser's directory seeds the next panel's
   * chooser.
   */
  protected ToolbarResources(Component dialogParent) {
    super(dialogParent);
  }

  protected ToolbarResources(Component dialogParent, List<String> values) {
    super(dialogParent);
    setPaths(values);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == pasteButton) {
      pasteFromClipboard();
    } else {
      super.actionPerformed(e);
    }
  }

  public void setPaths(List<String> values) {
    List<File> temp = new ArrayList<File>(values.size());
    for (String value : values) {
      temp.add(new File(value));
    }
    setItems(temp);
  }
  
  public List<String> getPaths() {
    List<File> files = getItems();
    List<String> result = new ArrayList<String>(files.size());
    for (File file : files) {
      result.add(file.toString());
    }
    return result;
  }

  /**
   * Only a settled selection triggers onFileSelected, and only for its first index.
   */
  public void valueChanged(ListSelectionEvent e) {
    super.valueChanged(e);
    if (!e.getValueIsAdjusting()) {
      int[] sel = getSelectedIndices();
      if (sel.length > 0) {
        onFileSelected(getItems().get(sel[0]));
      }
    }
  }

  /**
   * Returns the type of element listed.
   */
  protected abstract String getItemType();

  /**
   * Returns the type of file to choose, eg JFileChooser.FILES_ONLY.
   */
  protected abstract int getFileSelectionMode();

  /**
   * Returns a filefilter to use with the FileChooser. If null, no file filter
   * is applied.
   */
  protected abstract FileFilter getFileFilter();

  /**
   * Returns the initial directory for the JFileChooser.
   */
  protected abstract File getInitialDirectory();

  /**
   * Callback for the selected file/dir. 
   */
  protected abstract void onFileSelected(File file);

  /**
   * Returns whether the paths can be edited in place or not. Default is false.
   */
  protected boolean isEditable() {
    return false;
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    pasteButton = new JButton(COPY_ICON);
    pasteButton.setToolTipText("Copy " + getLabelText() + " from clipboard");
    ToolButtons.styleToolButton(pasteButton);
  }
  
  protected String getLabelText() {
    return "path";
  }

  @Override
  protected void installListeners() {
    super.installListeners();
    pasteButton.addActionListener(this);
  }

  /**
   * Callback for customizing the files displayed in the list.
   */
  protected void customizeRenderer(DefaultListCellRenderer renderer, File file) {}

  @Override
  protected void showFileChooser() {
    FileFilter filter = getFileFilter();
    JFileChooser chooser = getFileChooser();
    // is the fileFilter null, then all file acceptable
    if (filter == null) {
      filter = chooser.getAcceptAllFileFilter();
      chooser.setFileFilter(null);
    }
    chooser.resetChoosableFileFilters();
    chooser.addChoosableFileFilter(filter);
    chooser.setFileFilter(filter);

    // Without an initial directory the first listed file is used; JFileChooser treats a file as
    // its parent directory.
    File dir = getInitialDirectory();
    if (dir == null && getItemCount() > 0) {
      // use the first file
      dir = getItems().get(0);
    }
    chooser.setCurrentDirectory(dir);
    // Clears any previous selection so an earlier pick is not preselected.
    chooser.setSelectedFile(new File(""));
    chooser.setDialogTitle("Choose a " + getItemName(false));
    chooser.setFileSelectionMode(getFileSelectionMode());
    chooser.setMultiSelectionEnabled(true);
    if (chooser.showDialog(getDialogParent(), "Choose") == JFileChooser.APPROVE_OPTION) {
      // onFileSelected receives the chooser's directory before the files are added.
      onFileSelected(chooser.getCurrentDirectory());
      for (File file : chooser.getSelectedFiles()) {
        addFile(file);
      }
    }
  }

  /**
   * Adds the given file to the end of the list if it is not already there.
   * When {@link #requiresExistingFile()} returns true, the file must exist.
   * Derived classes can override this to add additional checks and perform
   * additional processing.
   * 
   * @param file The file to append to the list
   */
  protected void addFile(File file) {
    // The existence check uses toDisplayFile, but the list stores the normalizeFile result, and
    // duplicates are judged against that.
    if (!requiresExistingFile() || toDisplayFile(file).exists()) {
      File theFile = normalizeFile(file);
      if (!getItems().contains(theFile)) {
        addItem(theFile);
        // lastDirectory tracks only files actually added, not rejected or duplicate ones.
        lastDirectory = theFile.getParentFile();
        notifyChanged();
      }
    }
  }

  /**
   * Returns the file used for display by the cell renderer and for the
   * existence check in {@link #addFile(File)}.
   */
  protected File toDisplayFile(File file) {
    return file;
  }

  /**
   * Returns true if the file must exist.
   */
  protected boolean requiresExistingFile() {
    return true;
  }

  /**
   * Returns a normalized file to use instead of the one passed in as a
   * parameter. By default, the parameter is used.
   * 
   * @param file The user entered file
   * @return The "real" file to used by the {@link #addFile(File)} method.
   */
  protected File normalizeFile(File file) {
    return file;
  }

  /**
   * Returns the file chooser used to enter the file-paths. Lazily creates the
   * file chooser upon first invocation.
   * 
   * @return the file chooser used to enter the file-paths.
   */
  protected JFileChooser getFileChooser() {
    if (chooser == null) {
      chooser = new AppFileChooser(lastDirectory);
    }
    return chooser;
  }

  @Override
  protected ListCellRenderer createCellRenderer() {
    return new FileCellRenderer();
  }

  /**
   * Tokens split on the platform path separator and on line breaks, so a pasted path list or a
   * multi-line paste both work; empty tokens are skipped. Non-text contents return false.
   */
  protected boolean pasteFromClipboard() {
    boolean result = false;
    Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
    String text = null;
    try {
      text = (String)contents.getTransferData(DataFlavor.stringFlavor);
    } catch (Exception ignored) {
      return false;
    }
    StringTokenizer st = new StringTokenizer(text, File.pathSeparator + "\n\r");

    File defaultDir = null;
    int nbAdded = 0;
    int mode = getFileSelectionMode();
    while (st.hasMoreTokens()) {
      String name = st.nextToken();
      File file = new File(name);
      // Relative paths resolve against getDefaultDirectory, fetched at most once per paste.
      if (!file.isAbsolute()) {
        if (defaultDir == null) {
          defaultDir = getDefaultDirectory();
        }
        file = new File(defaultDir, name);
      }
      try {
        // Canonicalising means "a/../b" and "b" compare equal in the duplicate check; paths that
        // cannot be canonicalised are skipped.
        file = file.getCanonicalFile();
      } catch (IOException ignored) {
        continue;
      }
      if (!file.exists()) {
        continue;
      }
      // not the right type, can't add the file
      if (mode == JFileChooser.DIRECTORIES_ONLY && !file.isDirectory() ||
          mode == JFileChooser.FILES_ONLY && file.isDirectory()) {
        continue;
      }

      // is the path already in the list?
      if (getItems().contains(file)) continue;
      nbAdded++;
      addItem(file);
    }
    // Listeners hear a single change per paste, and none if nothing was added.
    if (nbAdded > 0) {
      notifyChanged();
    }
    result = nbAdded > 0;
    return result;
  }

  protected File getDefaultDirectory() {
    try {
      return new File(".").getCanonicalFile();
    } catch (IOException e) {
      return new File(".");
    }
  }

  protected Box buildPanel() {
    return ButtonUtils.verticalBox(new Component[] { 
        getAddButton(), pasteButton, getEditButton(), 
        Box.createVerticalGlue(),
        getUpButton(), getDownButton() }, 0);
  }

  protected JButton getPasteButton() {
    return pasteButton;
  }

  private class FileCellRenderer extends DefaultListCellRenderer {
    final ToolbarResources owner = ToolbarResources.this;

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean hasFocus) {
      super.getListCellRendererComponent(list, value, index, selected, hasFocus);
      // only selected cells paint their background
      setOpaque(selected);
      // List values may be Strings as well as Files.
      File file = null;
      if (value instanceof File) {
        file = (File)value;
      } else {
        file = new File((String)value);
      }
      file = owner.toDisplayFile(file);
      File dir = null;
      // The icon comes from the chooser for the path; missing or unresolvable paths fall back to
      // the working directory's icon, and if that also fails the previous icon stays.
      try {
        dir = file.getCanonicalFile();
        if (!dir.exists()) {
          try {
            dir = new File(".").getCanonicalFile();
          } catch (IOException e) {
            dir = null;
          }
        }
      } catch (IOException e) {
        try {
          dir = new File(".").getCanonicalFile();
        } catch (IOException e2) {
          dir = null;
        }
      }
      if (dir != null) {
        Icon icon = owner.getFileChooser().getIcon(dir);
        if (icon != null) {
          setIcon(icon);
        }
      }
      owner.customizeRenderer(this, file);
      return this;
    }
  }
}
