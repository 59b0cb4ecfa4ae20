// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import com.jidesoft.grid.QuickFilterField;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * Edits the shortcuts of a {@link ShortcutSchemaManager}: choose a schema, filter and pick a
 * command, then add a key stroke typed into the shortcut field or remove one of its shortcuts.
 * Changes go to the schema (only if it is editable) and are announced by the manager.
 */
public class ShortcutEditor extends JPanel {
    private final ShortcutSchemaManager manager;
    private final boolean showSchemas;
    private final QuickFilterField filterField;
    private final DefaultListModel<String> commandModel = new DefaultListModel<>();
    private final JList<String> commandList = new JList<>(commandModel);
    private final DefaultListModel<Shortcut> shortcutModel = new DefaultListModel<>();
    private final JList<Shortcut> shortcutList = new JList<>(shortcutModel);
    private final ShortcutField shortcutField;
    private final JComboBox<ShortcutSchema> schemaBox = new JComboBox<>();
    private final JButton addButton = new JButton("Add");
    private final JButton removeButton = new JButton("Remove");
    private final JLabel conflictLabel = new JLabel(" ");

    public ShortcutEditor(ShortcutSchemaManager manager, boolean showSchemas) {
        super(new BorderLayout(6, 6));
        this.manager = manager;
        this.showSchemas = showSchemas;
        filterField = createFilterField();
        shortcutField = createShortcutField();
        commandList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        commandList.setCellRenderer(createListCellRenderer());
        shortcutList.setVisibleRowCount(4);

        for (ShortcutSchema s : manager.getShortcutSchemas()) {
            schemaBox.addItem(s);
        }
        schemaBox.setSelectedItem(manager.getActiveShortcutSchema());
        schemaBox.addActionListener(e -> {
            ShortcutSchema s = (ShortcutSchema) schemaBox.getSelectedItem();
            if (s != null) {
                manager.setActiveShortcutSchemaName(s.getName());
            }
            reloadCommands();
        });

        JPanel top = new JPanel(new BorderLayout(6, 6));
        if (showSchemas) {
            JPanel schemaRow = new JPanel(new BorderLayout(6, 0));
            schemaRow.add(new JLabel("Key map:"), BorderLayout.WEST);
            schemaRow.add(schemaBox, BorderLayout.CENTER);
            top.add(schemaRow, BorderLayout.NORTH);
        }
        top.add(filterField, BorderLayout.SOUTH);

        JPanel right = new JPanel(new BorderLayout(4, 4));
        right.setBorder(BorderFactory.createTitledBorder("Shortcuts"));
        right.add(new JScrollPane(shortcutList), BorderLayout.CENTER);
        JPanel editRow = new JPanel(new BorderLayout(4, 4));
        editRow.add(shortcutField, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(addButton);
        buttons.add(removeButton);
        editRow.add(buttons, BorderLayout.EAST);
        editRow.add(conflictLabel, BorderLayout.SOUTH);
        right.add(editRow, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(commandList), right);
        split.setResizeWeight(0.6);
        add(top, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);

        commandList.addListSelectionListener(e -> showShortcuts());
        shortcutField.addPropertyChangeListener("keyStroke", e -> showConflict());
        addButton.addActionListener(e -> addShortcut());
        removeButton.addActionListener(e -> removeShortcut());
        filterField.getTextField().getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                reloadCommands();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                reloadCommands();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                reloadCommands();
            }
        });
        reloadCommands();
    }

    public ShortcutSchemaManager getShortcutSchemaManager() {
        return manager;
    }

    /** The schema being edited (the manager's active one). */
    public ShortcutSchema getShortcutSchema() {
        return manager.getActiveShortcutSchema();
    }

    protected QuickFilterField createFilterField() {
        return new QuickFilterField();
    }

    protected ShortcutField createShortcutField() {
        return new ShortcutField();
    }

    protected ListCellRenderer createListCellRenderer() {
        return new CommandListCellRenderer(this);
    }

    public QuickFilterField getFilterField() {
        return filterField;
    }

    public void setFilterIcon(Icon icon) {
        filterField.setIcon(icon);
    }

    public JList<String> getCommandList() {
        return commandList;
    }

    private void reloadCommands() {
        String selected = commandList.getSelectedValue();
        commandModel.clear();
        ShortcutSchema schema = getShortcutSchema();
        if (schema != null) {
            String filter = filterField.getText();
            List<String> keys = new ArrayList<>(schema.getShortcutKeys());
            keys.sort(String.CASE_INSENSITIVE_ORDER);
            for (String key : keys) {
                if (filterField.matches(key, filter)) {
                    commandModel.addElement(key);
                }
            }
        }
        if (selected != null) {
            commandList.setSelectedValue(selected, true);
        }
        showShortcuts();
    }

    private void showShortcuts() {
        shortcutModel.clear();
        String key = commandList.getSelectedValue();
        ShortcutSchema schema = getShortcutSchema();
        if (key != null && schema != null) {
            for (Shortcut s : schema.getShortcuts(key)) {
                shortcutModel.addElement(s);
            }
        }
        boolean editable = key != null && schema != null && schema.isEditable();
        addButton.setEnabled(editable);
        removeButton.setEnabled(editable);
        shortcutField.setEnabled(editable);
    }

    private void showConflict() {
        KeyStroke ks = shortcutField.getKeyStroke();
        ShortcutSchema schema = getShortcutSchema();
        String other = ks == null || schema == null ? null : schema.getShortcutKey(new KeyboardShortcut(ks));
        conflictLabel.setText(other == null ? " " : "Already used by: " + other);
    }

    private void addShortcut() {
        String key = commandList.getSelectedValue();
        KeyStroke ks = shortcutField.getKeyStroke();
        ShortcutSchema schema = getShortcutSchema();
        if (key == null || ks == null || schema == null || !schema.isEditable()) {
            return;
        }
        schema.addShortcut(key, new KeyboardShortcut(ks), true);
        changed();
    }

    private void removeShortcut() {
        String key = commandList.getSelectedValue();
        ShortcutSchema schema = getShortcutSchema();
        List<Shortcut> selected = shortcutList.getSelectedValuesList();
        if (key == null || schema == null || !schema.isEditable() || selected.isEmpty()) {
            return;
        }
        List<Shortcut> keep = new ArrayList<>(Arrays.asList(schema.getShortcuts(key)));
        keep.removeAll(selected);
        schema.setShortcuts(key, keep);
        changed();
    }

    private void changed() {
        manager.fireShortcutSchemaChanged(new ShortcutSchemaEvent(this, 0, manager.getActiveShortcutSchemaName()));
        showShortcuts();
        commandList.repaint();
        showConflict();
    }
}
