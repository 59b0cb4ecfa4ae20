package com.welneria.framework.templates;

import com.welneria.framework.filedialog.Named;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.platform.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog over a list of named templates. The user picks an existing template or types a new
 * name, and may delete templates from the list; the edits work on a copy that the caller takes over
 * from the result when the dialog was confirmed.
 */
public abstract class TemplateDialogBase extends OkCancelDialog {

  private static final int DEFAULT_WIDTH = 420;
  private static final int DEFAULT_HEIGHT = 380;

  private DefaultListModel listModel;
  private JList templateList;
  private JTextField nameField;
  private JButton deleteButton;
  private TemplateOperation operation = TemplateOperation.SAVE;

  public TemplateDialogBase(AppDialog ownerDialog) {
    super(ownerDialog);
    buildDialog();
  }

  /**
   * Name of the template kind, plural or singular.
   */
  protected abstract String getItemLabel(boolean plural);

  protected abstract Icon getDialogIcon();

  /**
   * Shows the dialog for the given templates (the list itself is not changed) and blocks until it
   * is closed.
   */
  public TemplateSaveResult showDialog(TemplateOperation operation, List templates) {
    this.operation = operation;
    listModel.clear();
    for (Object template : templates) {
      listModel.addElement(template);
    }
    nameField.setText("");
    templateList.clearSelection();
    setTitle(getDialogTitle2());
    getPrimaryButton().setText(getActionLabel(operation));
    updateButtons();

    setVisible(true);

    List edited = new ArrayList();
    for (int i = 0; i < listModel.size(); i++) {
      edited.add(listModel.get(i));
    }
    String name = nameField.getText().trim();
    return new TemplateSaveResult(isConfirmed() || name.length() == 0, templateList.getSelectedValue(), name, edited);
  }

  /**
   * The verb on the title and on the primary button.
   */
  protected String getActionLabel(TemplateOperation operation) {
    return operation.getLabel();
  }

  @Override
  protected String getDialogTitle2() {
    return getActionLabel(operation) + " " + StringUtils.capitalizeWords(getItemLabel(false));
  }

  @Override
  protected int getContentWidth() {
    return DEFAULT_WIDTH;
  }

  @Override
  protected int getContentHeight() {
    return DEFAULT_HEIGHT;
  }

  @Override
  protected JComponent createContent() {
    listModel = new DefaultListModel();
    templateList = new JList(listModel);
    templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    templateList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // picking a template takes over its name, so saving overwrites it
        Object selected = templateList.getSelectedValue();
        if (selected != null && !e.getValueIsAdjusting()) {
          nameField.setText(getTemplateName(selected));
        }
        updateButtons();
      }
    });

    nameField = new JTextField();
    nameField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        updateButtons();
      }

      public void removeUpdate(DocumentEvent e) {
        updateButtons();
      }

      public void changedUpdate(DocumentEvent e) {
        updateButtons();
      }
    });

    deleteButton = new JButton("Delete");
    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int index = templateList.getSelectedIndex();
        if (index >= 0) {
          listModel.remove(index);
          nameField.setText("");
        }
        updateButtons();
      }
    });

    JPanel panel = new JPanel(new MigLayout("insets 0, fill", "[grow][]", "[][grow][][]"));
    panel.add(new JLabel("Existing " + getItemLabel(true) + ":", getDialogIcon(), JLabel.LEADING), "span, wrap");
    panel.add(new JScrollPane(templateList), "grow");
    panel.add(deleteButton, "top, sgx buttons, wrap");
    panel.add(new JLabel("Name:"), "span, wrap");
    panel.add(nameField, "span, growx");
    return panel;
  }

  private String getTemplateName(Object template) {
    return template instanceof Named ? ((Named)template).getName() : String.valueOf(template);
  }

  private void updateButtons() {
    if (deleteButton != null) {
      deleteButton.setEnabled(templateList.getSelectedIndex() >= 0);
    }
    if (getPrimaryButton() != null) {
      getPrimaryButton().setEnabled(nameField.getText().trim().length() > 0);
    }
  }
}
