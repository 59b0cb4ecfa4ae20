// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Edits a cell in a text field and converts the text back to the value type. Subclasses may put
 * components (buttons, say) left and right of the field.
 */
public class TextFieldCellEditor extends AbstractCellEditor implements TableCellEditor {
    protected JTextField _textField;
    private final Class<?> type;
    private int clickCountToStart = 2;
    private JPanel panel;

    public TextFieldCellEditor(Class<?> type) {
        this.type = type == null ? Object.class : type;
        _textField = createTextField();
        _textField.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
        _textField.addActionListener(e -> stopCellEditing());
    }

    protected JTextField createTextField() {
        return new JTextField();
    }

    public JTextField getTextField() {
        return _textField;
    }

    public Class<?> getType() {
        return type;
    }

    public void setClickCountToStart(int count) {
        clickCountToStart = count;
    }

    public int getClickCountToStart() {
        return clickCountToStart;
    }

    /** Adds the components shown left of the text field. */
    protected void addLeftComponents(List<JComponent> leftComponents) {
    }

    /** Adds the components shown right of the text field. */
    protected void addRightComponents(List<JComponent> rightComponents) {
    }

    /** Same as {@link #addLeftComponents(List)} for left-to-right text. */
    protected void addLeadingComponents(List<JComponent> components) {
    }

    /** Same as {@link #addRightComponents(List)} for left-to-right text. */
    protected void addTrailingComponents(List<JComponent> components) {
    }

    /** Called each time editing starts in the table. */
    protected void configure(JTable table) {
    }

    /** A small button for the editor's side components. */
    protected JButton createButton(ActionListener listener, String toolTip, Icon icon) {
        JButton b = icon != null ? new JButton(icon) : new JButton("...");
        b.setToolTipText(toolTip);
        b.setFocusable(false);
        b.setMargin(new java.awt.Insets(0, 2, 0, 2));
        b.addActionListener(listener);
        return b;
    }

    /** Stores the text as the cell value and ends editing. */
    protected void commitEdit() {
        stopCellEditing();
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        if (e instanceof MouseEvent) {
            return ((MouseEvent) e).getClickCount() >= clickCountToStart;
        }
        return true;
    }

    @Override
    public Object getCellEditorValue() {
        String text = _textField.getText();
        try {
            if (type == Integer.class || type == int.class) {
                return Integer.valueOf(text.trim());
            }
            if (type == Long.class || type == long.class) {
                return Long.valueOf(text.trim());
            }
            if (type == Double.class || type == double.class) {
                return Double.valueOf(text.trim());
            }
            if (type == Float.class || type == float.class) {
                return Float.valueOf(text.trim());
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return text;
    }

    private Component editorComponent() {
        List<JComponent> left = new ArrayList<>();
        List<JComponent> right = new ArrayList<>();
        addLeftComponents(left);
        addLeadingComponents(left);
        addRightComponents(right);
        addTrailingComponents(right);
        if (left.isEmpty() && right.isEmpty()) {
            return _textField;
        }
        if (panel == null) {
            panel = new JPanel(new BorderLayout());
            panel.add(_textField, BorderLayout.CENTER);
            panel.add(row(left), BorderLayout.WEST);
            panel.add(row(right), BorderLayout.EAST);
        }
        return panel;
    }

    private static JPanel row(List<JComponent> components) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        for (JComponent c : components) {
            p.add(c);
            p.add(Box.createHorizontalStrut(1));
        }
        return p;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        configure(table);
        _textField.setText(value == null ? "" : value.toString());
        _textField.setFont(table.getFont());
        return editorComponent();
    }
}
