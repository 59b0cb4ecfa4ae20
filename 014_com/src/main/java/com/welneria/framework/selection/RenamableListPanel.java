/*
 * List panel used by the selection dialog for choosing and renaming items, with a "Save as" name
 * field shown only in SAVE mode. It finds its dialog through the owner window and reports
 * selection changes, typing in the name field and renames back to it, so the dialog can refresh
 * its OK button and modified flag. Adding items is disabled. The default action calls the dialog's
 * initialize, which in SAVE mode may first ask whether to overwrite an existing item.
 */
package com.welneria.framework.selection;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.list.editable.EditableListPanel;
import com.welneria.framework.gui.quicksearch.QuickSearchRenderer;
import com.welneria.framework.util.StringUtils;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class RenamableListPanel<T extends Named> extends EditableListPanel<T> {

    private JLabel saveAsLabel;
    private JTextField nameField;

    /**
     * getDialog later casts the owner window to SelectionDialog, so the dialog given here must end
     * up as that owner.
     */
    public RenamableListPanel(SelectionDialog dialog) {
        super(dialog);
    }

    @Override
    protected QuickSearchRenderer createCellRenderer() {
        return new ItemCellRenderer(getDialog());
    }

    @Override
    protected String getEditButtonText() {
        return "Rename";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        nameField = new JTextField();
        nameField.setName("name");
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        int[] selected = getSelectedIndices();
        if (selected.length == 1) {
            // With exactly one row selected, its name is copied into the name field, so in SAVE
            // mode picking an item proposes saving over it; with none or several selected the
            // field keeps its text.
            nameField.setText(getItems().get(selected[0]).getName());
        }
        getDialog().updateOkButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Key events arrive before the field's text changes, so the OK-button refresh is queued to
        // run after the edit and see the new text.
        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                refreshButtonsLater();
            }

            @Override
            public void keyTyped(KeyEvent e) {
                refreshButtonsLater();
            }
        });
        nameField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                findByName(null);
            }
        });
    }

    private void refreshButtonsLater() {
        // updateOkButton in SAVE mode enables OK only while the trimmed name text is non-empty.
        SwingUtilities.invokeLater(() -> getDialog().updateOkButton());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        saveAsLabel = new JLabel("Save as: ");
        // The label starts a new row split between the label and the field; with hidemode set,
        // hiding both in updateSaveFields leaves no visible space.
        add(saveAsLabel, "newline, split 2, gaptop 3, hidemode 2");
        add(nameField, "gaptop 3, hidemode 2, grow");
    }

    @Override
    protected boolean isAddAllowed() {
        return false;
    }

    @Override
    protected boolean isRenameAllowed() {
        return true;
    }

    @Override
    public String getItemLabel(boolean enabled) {
        return getDialog().getItemLabel(enabled);
    }

    @Override
    protected void performDefaultAction() {
        getDialog().initialize();
    }

    @Override
    protected void renameSelected() {
        T item = getSelectedItem();
        if (item == null) {
            return;
        }
        // The trailing spaces widen the prompt. A cancelled prompt returns null and leaves the
        // name unchanged, but modified() below still runs, so the dialog is marked modified either
        // way.
        String newName = (String) JOptionPane.showInputDialog(getDialog(),
                "Please enter a name for the selected " + getItemLabel(false) + ":" + "                                           ",
                "Rename " + StringUtils.capitalizeWords(getItemLabel(false)), JOptionPane.PLAIN_MESSAGE, IconLoader.EDIT_ICON, null, item.getName());
        if (newName != null) {
            item.setName(newName);
            // The row is found by list position, so the renamed item must still be in getItems.
            refreshItem(getItems().indexOf(item));
        }
        modified();
    }

    @Override
    public void modified() {
        getDialog().markModified();
    }

    protected SelectionDialog getDialog() {
        return (SelectionDialog) getOwnerWindow();
    }

    public void updateSaveFields() {
        // OPEN and SHOW both hide the name field and its label.
        boolean saveMode = getDialog().getMode() == DialogAction.SAVE;
        nameField.setVisible(saveMode);
        saveAsLabel.setVisible(saveMode);
    }

    public void focusInitialField() {
        // In SHOW mode neither case applies and focus is left as it is.
        switch (getDialog().getMode()) {
        case OPEN:
            getListComponent().requestFocus();
            break;
        case SAVE:
            nameField.requestFocus();
            break;
        }
    }

    public String getNameText() {
        // Whitespace is trimmed here, so this trimmed text is what the OK-button check, nameExists
        // and the dialog's result all see.
        return nameField.getText().trim();
    }

    public boolean nameExists() {
        String name = getNameText();
        // The match is exact and case-sensitive against the trimmed text, so a name differing only
        // in case or inner spacing counts as new.
        for (T item : getItems()) {
            if (name.equals(item.getName())) {
                return true;
            }
        }
        return false;
    }

    public T findByName(String name) {
        for (T item : getItems()) {
            // A null name never matches, so findByName(null) always returns null; every item must
            // have a non-null name.
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
