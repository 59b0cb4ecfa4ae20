package app.swing.table;

import java.awt.Component;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import graph.transform.Converter;

/**
 * Default file chooser editor.
 */
class FileChooserCellEditor extends AbstractCellEditor implements ContentHolder, TableCellEditor {
  private FileChooserPanel chooserPanel;
  private Converter formatter = new StringConverter(null);
  private DialogContent content;

  /**
   * Creates a new instance.
   */
  public FileChooserCellEditor() {
    chooserPanel = new FileChooserPanel();
    chooserPanel.getTextField().addActionListener(new FileChooserRefreshAction(this));
    chooserPanel.getBrowseButton().addActionListener(new FileChooserAction(this));
  }

  String addFilePrefix(String value) {
    boolean decode = Boolean.TRUE.equals(getContent().getSpec().get("FileOptionItem.prefixFileProtocol"));
    if (decode && !value.startsWith("file://") && value.trim().length() > 0)
      value = "file://" + value;

    return value;
  }

  String stripFilePrefix(String value) {
    boolean encode = Boolean.TRUE.equals(getContent().getSpec().get("FileOptionItem.prefixFileProtocol"));
    if (encode && value.startsWith("file://"))
      value = value.substring(7);

    return value;
  }

  @Override
  public DialogContent getContent() {
    return content;
  }

  @Override
  public void setContent(DialogContent content) {
    this.content = content;
  }

  @Override
  public Object getCellEditorValue() {
    // The result is the raw field text, with no prefix handling.
    return chooserPanel.getTextField().getText();
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
    boolean isSelected, int row, int column) {
    chooserPanel.getTextField().setText(formatValue(value));

    if (isSelectTextOnFocus() && chooserPanel.getTextField().isEditable())
      chooserPanel.getTextField().selectAll();

    table.repaint(table.getCellRect(row, column, false));

    return chooserPanel;
  }

  private String formatValue(Object value) {
    // A null value is formatted with Object.class as its type.
    Class objectClass = (value != null)
        ? value.getClass()
        : Object.class;

    return formatter.format(value, objectClass);
  }

  private JFileChooser createChooser() {
    JFileChooser chooser = null;

    if (content != null) {
      // A JFileChooser stored in the spec under fileChooserKey is reused as it is, keeping its
      // dialog type and settings; otherwise a new open dialog is made.
      Object value = content.getSpec().get(PictureSpec.fileChooserKey);
      if (value instanceof JFileChooser)
        chooser = (JFileChooser) value;
    }

    if (chooser == null) {
      chooser = new JFileChooser();
      chooser.setDialogType(JFileChooser.OPEN_DIALOG);
    }

    return chooser;
  }

  private void updateDirectory(JFileChooser chooser) {
    String fileName = stripFilePrefix(chooserPanel.getTextField().getText());
    if (fileName.length() > 0) {
      File file = new File(fileName);
      // For a path that names a file or an entry that does not exist, the chooser opens in its
      // parent directory.
      if (!file.isDirectory())
        file = file.getParentFile();

      chooser.setCurrentDirectory(file);
    }
  }

  private int showChooserDialog(JFileChooser chooser) {
    // CUSTOM_DIALOG uses the chooser's approve button text, and unknown types fall back to an open
    // dialog; the panel is the dialog's parent in every case.
    switch (chooser.getDialogType()) {
      case JFileChooser.CUSTOM_DIALOG:
        return chooser.showDialog(chooserPanel, chooser.getApproveButtonText());
      case JFileChooser.OPEN_DIALOG:
        return chooser.showOpenDialog(chooserPanel);
      case JFileChooser.SAVE_DIALOG:
        return chooser.showSaveDialog(chooserPanel);
      default:
        return chooser.showOpenDialog(chooserPanel);
    }
  }

  /**
   * Tests whether to select all when an editor component gains focus.
   */
  private boolean isSelectTextOnFocus() {
    CellSpec spec = content.getSpec();
    if (spec == null)
      return false;

    Object value = spec.get("ItemEditor.selectTextOnFocusGained");
    return Boolean.TRUE.equals(value);
  }

  static void stopEditing(FileChooserCellEditor editor) {
    editor.fireEditingStopped();
  }

  static JFileChooser chooserFor(FileChooserCellEditor editor) {
    return editor.createChooser();
  }

  static void updateChooserDirectory(FileChooserCellEditor editor, JFileChooser chooser) {
    editor.updateDirectory(chooser);
  }

  static int showDialogFor(FileChooserCellEditor editor, JFileChooser chooser) {
    return editor.showChooserDialog(chooser);
  }

  static FileChooserPanel getChooserPanel(FileChooserCellEditor editor) {
    return editor.chooserPanel;
  }

  static void stopEditingOnAction(FileChooserCellEditor editor) {
    editor.fireEditingStopped();
  }

  static void cancelEditing(FileChooserCellEditor editor) {
    editor.fireEditingCanceled();
  }
}
