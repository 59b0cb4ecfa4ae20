/*
 * List panel for AbstractFileDialog that adds a "save as" name field below the item list, shown
 * only in SAVE mode. Selecting a row copies its name into the field, while focusing the field
 * clears the selection, so the owner's buildResult sees either a selected item or a typed name.
 * Every selection change or keystroke calls the owner's updateOkState, and double-click and rename
 * also go through owner methods.
 */
package com.welneria.framework.filedialog;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.list.SelectorList;
import com.welneria.framework.gui.quicksearch.CellRenderer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class FileListPanel<T extends Named> extends SelectorList<T> {
    private JTextField nameField;
    private JLabel label;

    public FileListPanel(AbstractFileDialog owner) {
        super(owner);
    }

    @Override
    protected CellRenderer createCellRenderer() {
        return new IconCellRenderer(getOwner2());
    }

    @Override
    protected String getEditActionText() {
        return Messages2.getString("rename.action");
    }

    @Override
    protected String getEditActionDescription() {
        return getOwner2().getListLabel();
    }

    @Override
    protected void createListPanel() {
        super.createListPanel();
        // nameField is created here and later used by addMouseListeners, layoutComponents,
        // updateVisibility and getNameText, so they depend on this having run.
        nameField = new JTextField();
        nameField.setName("name");
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        int[] indices = getSelectedIndices2();
        // Only a single selection fills the name field; no selection or several selected rows
        // leave the last text in place.
        if (indices.length == 1) {
            nameField.setText(getItemList().get(indices[0]).getName());
        }
        getOwner2().updateOkState();
    }

    @Override
    protected void addMouseListeners() {
        super.addMouseListeners();
        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                refreshOkState();
            }

            @Override
            public void keyTyped(KeyEvent e) {
                refreshOkState();
            }
        });
        nameField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Clears the list selection so a typed name is not mixed with a chosen item;
                // buildResult then matches the typed name instead.
                setSelectedItem(null);
            }
        });
    }

    private void refreshOkState() {
        // Key events fire before the field's text changes, so the OK check is deferred with
        // invokeLater to see the new text.
        SwingUtilities.invokeLater(() -> getOwner2().updateOkState());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        label = new JLabel(Messages2.getString("save.as.label") + " ");
        // These constraints let the label and field take no space when updateVisibility hides
        // them.
        add(label, "newline, split 2, gaptop 3, hidemode 2");
        add(nameField, "gaptop 3, hidemode 2, grow");
    }

    @Override
    protected boolean hasAddAction() {
        return false;
    }

    @Override
    protected boolean hasEditAction() {
        return true;
    }

    @Override
    public String getItemNoun(boolean plural) {
        return getOwner2().getButtonText(plural);
    }

    @Override
    protected String getHelpText() {
        return getOwner2().getHelpText();
    }

    @Override
    protected String getActionText() {
        return getOwner2().getActionText();
    }

    @Override
    protected String getDeleteItemsText(int count) {
        return getOwner2().getItemText(count);
    }

    @Override
    protected void onDoubleClick() {
        // Double-click takes the same path as OK, including the overwrite confirmation in SAVE
        // mode.
        getOwner2().applySize();
    }

    @Override
    protected void beforeDelete() {
        AbstractFileDialog owner = getOwner2();
        T selected = getSelectedItem();
        if (selected == null) {
            return;
        }
        // trailing spaces widen the input dialog
        String newName = (String) JOptionPane.showInputDialog(owner, owner.getRenameMessage() + "                                           ",
                owner.getRenameTitle(), JOptionPane.PLAIN_MESSAGE,
                CommonIcons.EDIT_LARGE_ICON, null, selected.getName());
        // A cancelled input dialog returns null and the old name stays; modified() runs either
        // way.
        if (newName != null) {
            selected.setName(newName);
            int index = getItemList().indexOf(selected);
            // Reselects the renamed item at its current list position.
            selectIndexAt(index);
        }
        modified();
    }

    @Override
    public void modified() {
        getOwner2().markModified();
    }

    protected AbstractFileDialog getOwner2() {
        return (AbstractFileDialog) getOwner();
    }

    public void updateVisibility() {
        // The field and its label are visible only in SAVE mode.
        boolean mode = getOwner2().getMode() == DialogMode.SAVE;
        nameField.setVisible(mode);
        label.setVisible(mode);
    }

    @Override
    public void focusList() {
        // In SHOW mode neither branch runs, so focus is left where it is.
        switch (getOwner2().getMode()) {
            case SAVE:
                nameField.requestFocus();
                break;
            case OPEN:
                super.focusList();
                break;
        }
    }

    public String getNameText() {
        // Trimmed, so "  a " becomes "a" and a blank field counts as empty.
        return nameField.getText().trim();
    }

    public boolean hasDuplicateName() {
        // Exact, case-sensitive comparison of the trimmed name against every item.
        String name = getNameText();
        for (T item : getItemList()) {
            if (name.equals(item.getName())) {
                return true;
            }
        }
        return false;
    }

    public T findByName(String name) {
        // Returns the first item with exactly that name, or null.
        for (T item : getItemList()) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
