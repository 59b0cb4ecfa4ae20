/*
 * Renders property table cells so that PropertyItem rows appear as bold section headers on the
 * margin background, while other rows keep their own background and selection colors. Each call
 * turns the table's rendering flag on through setRenderingFlag and resets it in a finally block,
 * and records the row's property for subclasses. Header rows put a DefaultTableCellRenderer,
 * created on first need, inside the margin panel. Other rows set the margin panel back to the
 * background captured when that renderer was created. Subclasses can paint extras through
 * paintExtras and supply a category icon through getCategoryIcon.
 */
package com.welneria.framework.gui.property2;

import com.welneria.framework.gui.TableUtils;
import com.jidesoft.grid.CategorizedTable;
import com.jidesoft.grid.MarginExpandablePanel;
import com.jidesoft.grid.Node;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableCellRenderer;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TreeTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * PropertyTableCellRenderer tweaked to:
 * <br>&bull;&nbsp;Restore the default background for property rows
 * <br>&bull;&nbsp;Use DefaultTableCellRenderer for category rows
 * <br>&bull;&nbsp;Change icons on category rows
 */
@SuppressWarnings({"ChainOfInstanceofChecks", "CastToConcreteClass"})
public class ExpandablePropertyCellRenderer extends PropertyTableCellRenderer {
    private DefaultTableCellRenderer categoryRenderer;
    private Color defaultBackground;
    private Font boldFont;
    private Property currentProperty;

    @Override
    public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        // Requires the table to be an EnhancedPropertyTable; while the flag is on, its
        // getSelectionBackground can return the inactive color.
        setRenderingFlag(table, true);
        try {
            // value is the cell contents, not the Property
            PropertyTableModel propertyTableModel = (PropertyTableModel) table.getModel();
            Property property = propertyTableModel.getPropertyAt(row);
            this.currentProperty = property;

            // Make category rows into section headers
            boolean isCategory = property instanceof PropertyItem;
            // Header rows are rendered by the base as unselected, and the focus indicator is
            // suppressed on every row.
            Component component = super.getTableCellRendererComponent(table, value, isSelected && !isCategory, false, row, column);
            if (isCategory) {
                // Created on the first header row; the margin panel's background is captured at
                // that moment, before it is changed below.
                if (categoryRenderer == null) {
                    categoryRenderer = new DefaultTableCellRenderer();
                    defaultBackground = _cellRenderer.getBackground();
                    boldFont = table.getFont().deriveFont(Font.BOLD);
                }
                categoryRenderer.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                categoryRenderer.setFont(boldFont);
                // Header text uses the table's disabled foreground, so the table must also be a
                // TreeTable.
                categoryRenderer.setForeground(((TreeTable) table).getDisabledForeground());
                categoryRenderer.setBackground(_cellRenderer.getMarginBackground());
                _cellRenderer.setBackground(_cellRenderer.getMarginBackground());
                _cellRenderer.setActualRenderer(categoryRenderer);

                // The margin panel is returned with the header renderer inside it.
                return _cellRenderer;
            } else {
                _cellRenderer.setBackground(defaultBackground);
                Component actualRenderer = _cellRenderer.getActualRenderer();
                int editingRow = table.getEditingRow();
                if (actualRenderer != null) {
                    // The row being edited is colored like a selected row.
                    TableUtils.updateRendererColors(actualRenderer, table, isSelected || editingRow == row);
                }
            }
            return component;
        } finally {
            setRenderingFlag(table, false);
        }
    }

    /**
     * @return property most recently passed to `getTableCellRendererComponent`
     */
    protected Property getCurrentProperty() {
        return currentProperty;
    }

    protected MarginExpandablePanel createMarginExpandablePanel(final CategorizedTable table) {
        return new MarginExpandablePanel(table) {
            @Override
            protected void paintBackground(Graphics g) {
                setRenderingFlag(table, true);
                try {
                    super.paintBackground(g);
                    // Subclasses receive the panel height to draw their extras within.
                    paintExtras(g, getHeight());
                } catch (Exception e) {
                    setRenderingFlag(table, false);
                }
            }

            @Override
            protected Icon getIcon(Node node) {
                // A non-null icon from getCategoryIcon replaces the node's default icon; the base
                // returns null, so default icons stay unless overridden.
                Icon icon = getCategoryIcon();
                if (icon != null) {
                    return icon;
                }
                return super.getIcon(node);
            }
        };
    }

    protected void paintExtras(Graphics g, int panelHeight) {
    }

    protected Icon getCategoryIcon() {
        return null;
    }

    protected void setRenderingFlag(JTable table, boolean value) {
        ((EnhancedPropertyTable) table).setInactiveSelectionEnabled(value);
    }
}
