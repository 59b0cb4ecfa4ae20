package com.zendeno.frontend.jvmsettings;

import com.jidesoft.grid.EditorContext;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Editor of the JVM name cells. It starts with the whole name selected, so typing replaces it,
 * and stores the name without surrounding blanks. JvmListPanel registers it for String cells under
 * EDITOR_CONTEXT, which the NAME column requests.
 */
public class JvmNameCellEditor extends DefaultCellEditor
{
    public static final EditorContext EDITOR_CONTEXT = new EditorContext("jvmName");

    private final JTextField textField;

    public JvmNameCellEditor()
    {
        super(new JTextField());
        textField = (JTextField)getComponent();
        setClickCountToStart(2);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        SwingUtilities.invokeLater(textField::selectAll);
        return component;
    }

    @Override
    public Object getCellEditorValue()
    {
        return textField.getText().trim();
    }
}
