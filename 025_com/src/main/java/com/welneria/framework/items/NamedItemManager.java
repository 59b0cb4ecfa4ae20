package com.welneria.framework.items;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.WindowContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Dialog for a list of saved named items, such as templates: one is picked to open, a name is
 * entered or an item picked to save over, or the items are only shown. Items can be deleted from
 * the list in every mode; the list passed in is changed in place. Subclasses give the texts and the
 * icon. An item's name is its toString().
 *
 * @param <T> the item type
 */
public abstract class NamedItemManager<T> {

    private final WindowContext context;
    private boolean modified;

    protected NamedItemManager(WindowContext context) {
        this.context = context;
    }

    protected abstract String getItemTypeName(boolean plural);

    protected abstract String getDeleteConfirmation(int count);

    protected abstract Icon getItemIcon();

    protected abstract String getNameExistsMessage();

    protected abstract String getShowTitle();

    protected abstract String getOpenTitle();

    protected abstract String getSaveTitle();

    public abstract String getAddActionName();

    public abstract String getAddDescription();

    public abstract String getRenameDescription();

    public abstract String getInputHeaderLabel();

    public abstract String getInputTitle();

    /**
     * The text of the button that accepts the dialog in the given mode.
     */
    protected String getActionLabel(ItemDialogMode mode) {
        return Messages.getString("ok.action");
    }

    /**
     * @return true once a dialog of this manager has deleted items or changed the selected item
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Shows the dialog modally and returns when it is closed.
     *
     * @param items the saved items; deleted items are removed from this list
     */
    public ItemDialogResult<T> showDialog(ItemDialogMode mode, List<T> items) {
        Window owner = context == null ? null : context.getWindow();
        ItemDialog dialog = new ItemDialog(owner, mode, items);
        dialog.setVisible(true);
        return dialog.result;
    }

    private String getModeTitle(ItemDialogMode mode) {
        switch (mode) {
            case OPEN:
                return getOpenTitle();
            case SAVE:
                return getSaveTitle();
            default:
                return getShowTitle();
        }
    }

    private class ItemDialog extends JDialog {
        private final ItemDialogMode mode;
        private final List<T> items;
        private final DefaultListModel<T> listModel = new DefaultListModel<>();
        private final JList<T> list = new JList<>(listModel);
        private final JTextField nameField = new JTextField(30);
        private final JButton okButton = new JButton(Messages.getString("ok.action"));
        private final JButton deleteButton = new JButton(Messages.getString("delete.action"));
        private ItemDialogResult<T> result;

        ItemDialog(Window owner, ItemDialogMode mode, List<T> items) {
            super(owner, NamedItemManager.this.getModeTitle(mode), ModalityType.APPLICATION_MODAL);
            this.mode = mode;
            this.items = items;
            result = new ItemDialogResult<>(true, null, null, null);
            for (T item : items) {
                listModel.addElement(item);
            }
            createContent();
            updateButtons();
            pack();
            setLocationRelativeTo(owner);
        }

        private void createContent() {
            list.setSelectionMode(mode == ItemDialogMode.SHOW ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setIcon(getItemIcon());
                    return this;
                }
            });
            list.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    modified = true;
                    // Picking an item when saving proposes its name, so saving overwrites it.
                    T selected = list.getSelectedValue();
                    if (mode == ItemDialogMode.SAVE && selected != null) {
                        nameField.setText(String.valueOf(selected));
                    }
                    updateButtons();
                }
            });

            JPanel content = new JPanel(new BorderLayout(0, 6));
            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            JScrollPane scrollPane = new JScrollPane(list);
            scrollPane.setColumnHeaderView(new JLabel(listModel.isEmpty() ? "No saved " + getItemTypeName(true) : capitalize(getItemTypeName(true))));
            content.add(scrollPane, BorderLayout.CENTER);
            if (mode == ItemDialogMode.SAVE) {
                JPanel namePanel = new JPanel(new BorderLayout(6, 0));
                namePanel.add(new JLabel(getInputHeaderLabel()), BorderLayout.WEST);
                namePanel.add(nameField, BorderLayout.CENTER);
                nameField.setToolTipText(getInputTitle());
                nameField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                    public void insertUpdate(javax.swing.event.DocumentEvent e) { updateButtons(); }
                    public void removeUpdate(javax.swing.event.DocumentEvent e) { updateButtons(); }
                    public void changedUpdate(javax.swing.event.DocumentEvent e) { updateButtons(); }
                });
                content.add(namePanel, BorderLayout.SOUTH);
            }

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            deleteButton.addActionListener(e -> deleteSelected());
            buttons.add(deleteButton);
            if (mode == ItemDialogMode.SHOW) {
                JButton closeButton = new JButton(Messages.getString("close.action"));
                closeButton.addActionListener(e -> close(false));
                buttons.add(closeButton);
            } else {
                okButton.setText(getActionLabel(mode));
                okButton.addActionListener(e -> close(true));
                buttons.add(okButton);
                JButton cancelButton = new JButton(Messages.getString("cancel.action"));
                cancelButton.addActionListener(e -> close(false));
                buttons.add(cancelButton);
                getRootPane().setDefaultButton(okButton);
            }

            getContentPane().add(content, BorderLayout.CENTER);
            getContentPane().add(buttons, BorderLayout.SOUTH);
        }

        private void updateButtons() {
            deleteButton.setEnabled(!list.isSelectionEmpty());
            if (mode == ItemDialogMode.OPEN) {
                okButton.setEnabled(!list.isSelectionEmpty());
            } else if (mode == ItemDialogMode.SAVE) {
                okButton.setEnabled(!nameField.getText().trim().isEmpty());
            }
        }

        private void deleteSelected() {
            List<T> selected = new ArrayList<>(list.getSelectedValuesList());
            if (selected.isEmpty()) {
                return;
            }
            int answer = JOptionPane.showConfirmDialog(this, getDeleteConfirmation(selected.size()), NamedItemManager.this.getModeTitle(mode), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
            for (T item : selected) {
                items.remove(item);
                listModel.removeElement(item);
            }
            modified = true;
            updateButtons();
        }

        private void close(boolean accepted) {
            T current = list.getSelectedValue();
            if (!accepted) {
                result = new ItemDialogResult<>(true, null, null, current);
            } else if (mode == ItemDialogMode.SAVE) {
                String name = nameField.getText().trim();
                T existing = findByName(name);
                // An existing name that was not picked in the list has to be confirmed before it is
                // saved over.
                if (existing != null && existing != current) {
                    int answer = JOptionPane.showConfirmDialog(this, getNameExistsMessage(), NamedItemManager.this.getModeTitle(mode), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (answer != JOptionPane.OK_OPTION) {
                        return;
                    }
                    current = existing;
                }
                result = new ItemDialogResult<>(false, existing, name, current);
            } else {
                result = new ItemDialogResult<>(false, current, current == null ? null : String.valueOf(current), current);
            }
            dispose();
        }

        private T findByName(String name) {
            for (T item : items) {
                if (String.valueOf(item).equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
