/*
 * A table cell editor whose trailing button opens a directory chooser, starting at the path
 * currently in the cell, and commits the chosen path; subclasses supply only the chooser title.
 */
package com.welneria.jdk.config;

import com.welneria.framework.gui.editor.TextFieldButtonEditor;
import com.welneria.framework.gui.table.list.ListTable;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * An editor for directories using the install4j directory chooser.
 */
public abstract class DirectoryEditor extends TextFieldButtonEditor {

  private JdkTable jdkTable;

  @Override
  protected void initEditor(JTable table) {
    super.initEditor(table);
    // Assumes the editor runs in a ListTable whose list editor is a JdkTable, which owns the
    // chooser and the remembered directory.
    jdkTable = (JdkTable)((ListTable)table).getListEditor();
  }

  protected abstract String getChooserTitle();

  @Override
  protected void addLeadingComponents(List<JComponent> buttons) {
  }

  @Override
  protected void addTrailingComponents(List<JComponent> buttons) {
    buttons.add(createButton(e -> {
      String result = jdkTable.chooseDirectory(new File(_textField.getText()), getChooserTitle());
      // A canceled or invalid choice yields null and leaves the cell text untouched.
      if(result != null) {
        _textField.setText(result);
        commitEdit();
      }
    }, "Choose JDK Home Directory", buttonIcon));
  }

}
