/*
 * Cell editor that shows the cell's normal renderer output with a button on its east side.
 * Pressing the button asks the enclosing RowsView to activate the cell being edited and then ends
 * editing. Nothing is actually edited, because getCellEditorValue returns null. One EditorPanel is
 * reused for every cell, and its centre component is swapped on each getTableCellEditorComponent
 * call.
 */
package com.zendeno.frontend.table.rows;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.editors.ExtendedCellEditor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class DetailsCellEditor extends AbstractCellEditor implements ExtendedCellEditor
{

    private final EditorPanel editorPanel;
    private final TableCellRenderer renderer;

    public DetailsCellEditor(TableCellRenderer renderer)
    {
        this.renderer = renderer;
        editorPanel = new EditorPanel();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // The renderer is called with hasFocus set to false, and the component it returns becomes
        // the panel's centre, so while editing the cell looks like its rendered form plus the
        // button.
        Component component = renderer.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        editorPanel.setEditedComponent(component);
        return editorPanel;
    }

    @Override
    public Object getCellEditorValue()
    {
        return null;
    }

    private static class EditorPanel extends JPanel
    {

        private final JButton button;
        private Component component;

        public EditorPanel()
        {
            setLayout(new BorderLayout());
            // Both the panel and the button refuse focus, so pressing the button does not pull
            // keyboard focus into the editor.
            setFocusable(false);
            button = ButtonFactory.createButton();
            button.setFocusable(false);
            button.setOpaque(false);
            button.addActionListener(e -> {
                // The enclosing RowsView is looked up in the component tree at click time. When
                // the panel is not inside one, the click does nothing.
                RowsView rowsView = (RowsView)SwingUtilities.getAncestorOfClass(com.zendeno.frontend.view.table.rows.RowsView.class, EditorPanel.this);
                if(rowsView != null)
                {
                    JTable table = (JTable)SwingUtilities.getAncestorOfClass(javax.swing.JTable.class, EditorPanel.this);
                    // The editing row and column must be read before stopCellEditing, because
                    // JTable resets both to -1 once it removes the editor.
                    rowsView.activateCell(table.getEditingRow(), table.getEditingColumn());
                    TableCellEditor editor = table.getCellEditor();
                    if(editor != null)
                    {
                        editor.stopCellEditing();
                    }
                }
            });
            add(button, "East");
        }

        public void setEditedComponent(Component component)
        {
            // The previous rendered component is removed first, so the panel never holds more than
            // one centre child.
            if(this.component != null)
            {
                remove(this.component);
            }
            this.component = component;
            component.setFocusable(false);
            add(component, "Center");
            // The background is copied so that the area around the button matches the cell's
            // colour, including its selected colour.
            setBackground(component.getBackground());
        }
    }
}
