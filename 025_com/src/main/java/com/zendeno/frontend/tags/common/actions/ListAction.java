package com.zendeno.frontend.tags.common.actions;

import com.zendeno.viewfilter.method.MethodSignature;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Editable table of methods (class, method name, signature) with buttons to add and remove
 * methods and, when a reset callback is given, to restore the default methods. A name may use the
 * wildcard "*" where wildcards are allowed.
 */
public abstract class ListAction<T extends MethodSignature> extends JPanel {

    private static final String[] COLUMN_NAMES = {"Class", "Method", "Signature"};

    private final Component parent;
    private final boolean allowWildcard;
    private final List<T> methods = new ArrayList<T>();
    private final MethodTableModel tableModel = new MethodTableModel();
    private final JTable table = new JTable(tableModel);
    private final JButton addButton = new JButton("Add");
    private final JButton removeButton = new JButton("Remove");
    private final JButton resetButton = new JButton("Restore defaults");

    /**
     * @param allowWildcard whether names may contain "*"
     * @param allowPlaceholders whether names may contain placeholders; kept for the editors of
     *                          method lists that use them
     * @param resetCallback restores the default methods, or null for no restore button
     */
    protected ListAction(Component parent, boolean allowWildcard, boolean allowPlaceholders, final Runnable resetCallback) {
        super(new BorderLayout(0, 4));
        this.parent = parent;
        this.allowWildcard = allowWildcard;

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> updateButtons());

        addButton.addActionListener(e -> addMethod());
        removeButton.addActionListener(e -> removeSelected());
        resetButton.addActionListener(e -> {
            stopEditing();
            resetCallback.run();
            modified();
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttons.add(addButton);
        buttons.add(removeButton);
        if (resetCallback != null)
            buttons.add(resetButton);

        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        updateButtons();
    }

    /**
     * A new, empty method of the list's type.
     */
    protected abstract T createMethod();

    /**
     * Whether methods may be removed. True by default.
     */
    public boolean isAutoTuningEnabled() {
        return true;
    }

    /**
     * The message shown when an added method is already in the list, or null to allow duplicates.
     */
    protected String getDuplicateMessage() {
        return null;
    }

    /**
     * The list was changed by the user. Does nothing by default.
     */
    protected void modified() {
    }

    public Component getParentComponent() {
        return parent;
    }

    public void setMethods(List<T> newMethods) {
        stopEditing();
        methods.clear();
        methods.addAll(newMethods);
        tableModel.fireTableDataChanged();
        updateButtons();
    }

    public List<T> getMethods() {
        return new ArrayList<T>(methods);
    }

    public void stopEditing() {
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
        updateButtons();
    }

    private void addMethod() {
        stopEditing();
        String input = JOptionPane.showInputDialog(this, "Enter a method as class.method(signature), for example java.lang.String.valueOf(I)"
                + (allowWildcard ? "; \"*\" stands for any name" : ""), "Add method", JOptionPane.PLAIN_MESSAGE);
        if (input == null || input.trim().isEmpty())
            return;
        T method = parse(input.trim());
        if (method == null) {
            JOptionPane.showMessageDialog(this, "\"" + input + "\" is not a method of the form class.method(signature).", "Add method", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String duplicateMessage = getDuplicateMessage();
        if (duplicateMessage != null && methods.contains(method)) {
            JOptionPane.showMessageDialog(this, duplicateMessage, "Add method", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        methods.add(method);
        int row = methods.size() - 1;
        tableModel.fireTableRowsInserted(row, row);
        table.getSelectionModel().setSelectionInterval(row, row);
        modified();
    }

    private T parse(String text) {
        String signature = "";
        int paren = text.indexOf('(');
        if (paren >= 0) {
            signature = text.substring(paren);
            text = text.substring(0, paren);
        }
        int dot = text.lastIndexOf('.');
        if (dot <= 0 || dot == text.length() - 1)
            return null;
        String className = text.substring(0, dot);
        String methodName = text.substring(dot + 1);
        if (!allowWildcard && (className.contains("*") || methodName.contains("*")))
            return null;
        T method = createMethod();
        method.setClassName(className);
        method.setMethodName(methodName);
        method.setSignature(signature);
        return method;
    }

    private void removeSelected() {
        stopEditing();
        int[] rows = table.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--)
            methods.remove(rows[i]);
        tableModel.fireTableDataChanged();
        if (rows.length > 0)
            modified();
        updateButtons();
    }

    private void updateButtons() {
        boolean enabled = isEnabled();
        addButton.setEnabled(enabled);
        resetButton.setEnabled(enabled);
        removeButton.setEnabled(enabled && table.getSelectedRowCount() > 0 && isAutoTuningEnabled());
    }

    private class MethodTableModel extends AbstractTableModel {
        public int getRowCount() {
            return methods.size();
        }

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return ListAction.this.isEnabled();
        }

        public Object getValueAt(int row, int column) {
            T method = methods.get(row);
            switch (column) {
                case 0:
                    return method.getClassName();
                case 1:
                    return method.getMethodName();
                default:
                    return method.getSignature();
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            T method = methods.get(row);
            String text = value == null ? "" : value.toString().trim();
            switch (column) {
                case 0:
                    method.setClassName(text);
                    break;
                case 1:
                    method.setMethodName(text);
                    break;
                default:
                    method.setSignature(text);
                    break;
            }
            modified();
        }
    }
}
