/*
 * Extends ItemListPanel with a Save as name field and ties both to the owning EntryDialog, found
 * by casting getOwner. Selecting exactly one row copies its name into the field, while focusing
 * the field clears the list selection, so the result comes either from a picked row or from the
 * typed name. Each selection change and each key press refreshes the dialog's OK button; key
 * events go through invokeLater so the field already holds the new keystroke when the check runs.
 * Renames change the entry in place and mark the dialog changed.
 */
package com.A.A.B.chooser;

import com.app.core.ui.ItemListPanel;
import com.app.ui.MessageDialogs;
import com.app.ui.ToolButtons;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

// Used only inside EntryDialog.
public class EntryListPanel<T extends Named> extends ItemListPanel<T> {

    private JLabel saveLabel;
    private JTextField nameField;

    public EntryListPanel(EntryDialog dialog) {
        super(dialog);
    }

    @Override
    protected ListCellRenderer createRenderer() {
        return new EntryRenderer(getDialog());
    }

    @Override
    protected String getRenameText() {
        return "Rename";
    }

    @Override
    protected void initNameField() {
        super.initNameField();
        // addNameListeners and layoutComponents use nameField, so this has to run before them.
        nameField = new JTextField();
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        int[] selected = getSelectedIndices();
        // With zero or several rows selected the field keeps whatever text it had.
        if (selected.length == 1) {
            nameField.setText(getItems().get(selected[0]).getName());
        }
        // OK state in OPEN mode depends on there being exactly one selected row.
        getDialog().updateOkEnabled();
    }

    @Override
    protected void addNameListeners() {
        super.addNameListeners();
        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                scheduleRefresh();
            }

            @Override
            public void keyTyped(KeyEvent e) {
                scheduleRefresh();
            }
        });
        nameField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // With the list cleared, getSelectedEntry returns null and buildResult looks the
                // entry up by the typed name.
                selectItem(null); // Deselect.
            }
        });
    }

    private void scheduleRefresh() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getDialog().updateOkEnabled();
            }
        });
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        saveLabel = new JLabel("Save as: ");
        // hidemode 2 lets updateVisibility hide the label and field outside SAVE mode; split 2
        // keeps them on one row.
        add(saveLabel, "newline, split 2, gaptop 3, hidemode 2");
        add(nameField, "gaptop 3, hidemode 2, grow");
    }

    @Override
    protected boolean isDeleteAllowed() {
        return false;
    }

    @Override
    protected boolean isEditable() {
        return true;
    }

    @Override
    protected String getTypeName(boolean multiple) {
        return getDialog().getItemName(multiple);
    }

    @Override
    protected void onConfirm() {
        // Routes to the dialog's onCancel, so the SAVE overwrite prompt applies here too.
        getDialog().onCancel();
    }

    @Override
    protected void renameSelected() {
        Named selectedEntry = getSelectedEntry();
        if (selectedEntry == null) {
            return;
        }
        // Trailing spaces pad the message, widening the input dialog.
        String newName = (String) MessageDialogs.showInputDialog(getDialog(),
            "Please enter a name for the selected " + getTypeName(false) + ":" +
            "                                           ",
            "Rename " + getTypeName(false), JOptionPane.PLAIN_MESSAGE,
            ToolButtons.EDIT_LARGE_ICON, null, selectedEntry.getName());
        // A null reply leaves the name as it was, but notifyChanged below still marks the dialog
        // changed.
        if (newName != null) {
            selectedEntry.setName(newName);
            updateItem(getItems().indexOf(selectedEntry));
        }
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        getDialog().markChanged();
    }

    public void focusField() {
        // SHOW mode requests no focus.
        switch (getDialog().getMode()) {
        case OPEN:
            getItemList().requestFocus();
            break;
        case SAVE:
            nameField.requestFocus();
            break;
        }
    }

    public void updateVisibility() {
        boolean save = getDialog().getMode() == DialogMode.SAVE;
        nameField.setVisible(save);
        saveLabel.setVisible(save);
    }

    public T getSelectedEntry() {
        int[] selected = getSelectedIndices();
        // Zero or several selected rows both give null, which disables OK in OPEN mode.
        if (selected.length != 1) {
            return null;
        }
        return getItems().get(selected[0]);
    }

    public String getNameText() {
        return nameField.getText().trim();
    }

    /**
     * Compares the trimmed text with each entry name exactly, with case mattering.
     */
    public boolean nameExists() {
        String name = getNameText();
        for (Named entry : getItems()) {
            if (name.equals(entry.getName())) {
                return true;
            }
        }
        return false;
    }

    public T findByName(String name) {
        for (T entry : getItems()) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    protected EntryDialog getDialog() {
        // The cast requires the owner to be an EntryDialog.
        return (EntryDialog) getOwner();
    }
}
