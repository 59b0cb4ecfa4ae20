package app.filter;

import c.i.AbstractConverter;
import c.i.Converter2;
import c.i.Logger2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

class UrlField extends Painter {

  public UrlField(String icon, URL data) {
    super(icon, data);
    // The URL class is loaded once and cached in urlClass, which UrlConverter shares.
    this.setValueClass(urlClass != null ? urlClass : (urlClass = loadClass("java.net.URL")));
    // Every UrlField shares one static editor, so its text, panel and context belong to whichever
    // cell is being edited.
    this.setAttribute(ComboBoxSupport.CELL_EDITOR, cellEditor);
  }

  @Override
  public void setValue(Object data) {
    // null is accepted as an empty value. With PropertyMap.MODE 0, a URL returns early, and any
    // other type throws IllegalArgumentException naming its class.
    if (data instanceof URL || data == null) {
      super.setValue(data);
      if (PropertyMap.MODE == 0) {
        return;
      }
    }
    throw new IllegalArgumentException(
        "Argument type mismatch. Expected java.net.URL but was " + data.getClass().getName());
  }

  @Override
  public String getTypeName() {
    return "URL";
  }

  /**
   * A missing class surfaces as the unchecked NoClassDefFoundError, so callers need no checked
   * handling.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static TableCellEditor cellEditor = new UrlCellEditor();
  static Class urlClass, objectClass;

  private static class UrlCellEditor extends AbstractCellEditor implements
      TableCellEditor, ComboBoxSupport.ContextAware {

    public UrlCellEditor() {
      this.formatter = new UrlConverter();
      this.textField = new JTextField();
      this.textField.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Pressing Enter in the text field commits the edit.
          UrlCellEditor.this.fireEditingStopped();
        }
      });
      this.browseButton = new JButton("...");
      this.browseButton.setMargin(new Insets(0, 0, 0, 0));
      this.browseButton.setPreferredSize(new Dimension(
          this.browseButton.getPreferredSize().width, this.textField.getPreferredSize().height));
      this.browseButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          JFileChooser chooser = UrlCellEditor.this.createChooser();
          UrlCellEditor.this.updateChooserDirectory(chooser);
          // On approval, the chosen file becomes a URL whose text is formatted through
          // UrlConverter. An IOException is only logged, and the previous text is kept.
          if (UrlCellEditor.this.showChooserDialog(chooser) == JFileChooser.APPROVE_OPTION) {
            try {
              URL selectedUrl = chooser.getSelectedFile().toURL();
              UrlCellEditor.this.textField.setText(UrlCellEditor.this.formatter
                  .valueToString(selectedUrl, selectedUrl.getClass()));
            } catch (IOException ex) {
              Logger2.log("file problem: " + ex);
            }
            UrlCellEditor.this.fireEditingStopped();
          }
          UrlCellEditor.this.fireEditingCanceled();
        }
      });
      this.panel = new JPanel(new BorderLayout());
      this.panel.setOpaque(false);
      this.panel.add(this.textField, BorderLayout.CENTER);
      this.panel.add(this.browseButton, BorderLayout.EAST);
    }

    String stripFilePrefix(String text) {
      return Boolean.TRUE.equals(this.getContext().getOptions().getOption("FileOptionItem.prefixFileProtocol")) &&
          text.startsWith("file://") ?
          text.substring(7) :
          text;
    }

    @Override
    public EditorHandle getContext() {
      return this.context;
    }

    @Override
    public void setContext(EditorHandle hnd) {
      this.context = hnd;
    }

    /**
     * Returns the text, not a URL; converting it is left to the caller.
     */
    @Override
    public Object getCellEditorValue() {
      return this.textField.getText();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
        int row, int column) {
      this.textField.setText(this.formatValue(value));
      table.repaint(table.getCellRect(row, column, false));
      return this.panel;
    }

    /**
     * A null value is formatted against Object's class, which is loaded once and cached in
     * objectClass.
     */
    private String formatValue(Object value) {
      return this.formatter.valueToString(value, value != null ? value.getClass() :
          (objectClass != null ? objectClass : (objectClass = UrlField
              .loadClass("java.lang.Object"))));
    }

    /**
     * A JFileChooser stored in the context under ContextKeys.FILE_CHOOSER is reused with its
     * settings. Otherwise a new open dialog is built on each browse.
     */
    private JFileChooser createChooser() {
      if (this.context != null) {
        Object chooserObj = this.context.getOptions().getOption(ContextKeys.FILE_CHOOSER);
        if (chooserObj instanceof JFileChooser) {
          return (JFileChooser)chooserObj;
        }
      }
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogType(JFileChooser.OPEN_DIALOG);
      return chooser;
    }

    /**
     * Starts the chooser at the path in the text if it is a directory, else at its parent. Empty
     * text leaves the chooser's directory unchanged.
     */
    private void updateChooserDirectory(JFileChooser chooser) {
      final String fileStr = this.stripFilePrefix(this.textField.getText());
      if (fileStr.length() > 0) {
        final File oldFile = new File(fileStr);
        chooser.setCurrentDirectory(oldFile.isDirectory() ? oldFile : oldFile.getParentFile());
      }
    }

    /**
     * Chooses the show method matching the dialog type. CUSTOM_DIALOG uses the chooser's own
     * approve text, and unknown types open as an open dialog.
     */
    private int showChooserDialog(JFileChooser chooser) {
      switch (chooser.getDialogType()) {
      case JFileChooser.OPEN_DIALOG:
        return chooser.showOpenDialog(this.panel);
      case JFileChooser.SAVE_DIALOG:
        return chooser.showSaveDialog(this.panel);
      case JFileChooser.CUSTOM_DIALOG:
        return chooser.showDialog(this.panel, chooser.getApproveButtonText());
      default:
        return chooser.showOpenDialog(this.panel);
      }
    }

    private EditorHandle context;
    private JPanel panel;
    private JButton browseButton;
    private JTextField textField;
    private Converter2 formatter;
  }

  private static class UrlConverter extends AbstractConverter {

    protected UrlConverter() {
      super(UrlField.urlClass != null ? UrlField.urlClass : (UrlField.urlClass = UrlField.loadClass("java.net.URL")));
    }

    @Override
    protected Object parse(String strValue) throws IllegalArgumentException {
      URL url;
      try {
        url = new URL(strValue);
      } catch (MalformedURLException e) {
        url = null;
      }
      return url;
    }

    @Override
    protected String format(Object objValue) throws IllegalArgumentException {
      // Uses toString, which for a URL gives its full text form.
      return objValue.toString();
    }
  }
}
