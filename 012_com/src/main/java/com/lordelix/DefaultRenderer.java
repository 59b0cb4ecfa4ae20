/*
 * Paints a tree node as a label: it picks the open, closed or leaf icon from the node's state,
 * takes selection or normal colors from the owning table, and shows the value's text. The same
 * instance is reconfigured and returned on every call, so it keeps no per-cell state beyond the
 * last table it was handed. Icons are reloaded from the look and feel whenever updateUI runs, and
 * the font follows the table's unless one was set explicitly.
 */
package com.lordelix;

import com.app.ui.cells.HighlightLabel;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

public class DefaultRenderer extends HighlightLabel implements RendererFactory {
    private Icon openIcon;
    private Icon closedIcon;
    private Icon leafIcon;
    private TreeTable2 treeTable;

    public void setOpenIcon(Icon openIcon) {
        this.openIcon = openIcon;
    }

    public void setClosedIcon(Icon closedIcon) {
        this.closedIcon = closedIcon;
    }

    public void setLeafIcon(Icon leafIcon) {
        this.leafIcon = leafIcon;
    }

    /**
     * value must not be null, since its toString supplies the label text; the table is remembered
     * so getFont can follow it.
     */
    public Component getRendererComponent(TreeTable2 table, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int rowIndex, boolean hasFocus) {
        treeTable = table;
        if (isLeaf) {
            setIcon(leafIcon);
        } else if (isExpanded) {
            setIcon(openIcon);
        } else {
            setIcon(closedIcon);
        }
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        setText(value.toString());
        return this;
    }

    public void updateUI() {
        super.updateUI();
        loadIcons();
    }

    /**
     * Overwrites any icons given through the setters with look-and-feel defaults, so custom icons
     * must be set again after a UI change.
     */
    private void loadIcons() {
        openIcon = UIManager.getDefaults().getIcon("Tree.openIcon");
        closedIcon = UIManager.getDefaults().getIcon("Tree.closedIcon");
        leafIcon = UIManager.getDefaults().getIcon("Tree.leafIcon");
    }

    public Font getFont() {
        Font f = super.getFont();
        // A UIResource font came from look-and-feel defaults rather than a setFont call, so the
        // table's font is used instead; before the first render treeTable is null and the label
        // keeps its own font.
        if (f instanceof UIResource && treeTable != null) {
            return treeTable.getFont();
        } else {
            return f;
        }
    }

    // Change notifications and layout requests are ignored; this component only serves as a cell renderer.
    public void firePropertyChange(String pProperty, boolean pOld, boolean pNew) {
    }

    public void firePropertyChange(String pProperty, byte pOld, byte pNew) {
    }

    public void firePropertyChange(String pProperty, char pOld, char pNew) {
    }

    public void firePropertyChange(String pProperty, double pOld, double pNew) {
    }

    public void firePropertyChange(String pProperty, float pOld, float pNew) {
    }

    public void firePropertyChange(String pProperty, int pOld, int pNew) {
    }

    public void firePropertyChange(String pProperty, long pOld, long pNew) {
    }

    protected void firePropertyChange(String pProperty, Object pOld, Object pNew) {
    }

    public void firePropertyChange(String pProperty, short pOld, short pNew) {
    }

    protected void fireVetoableChange(String pProperty, Object pOld, Object pNew) throws PropertyVetoException {
    }

    public void repaint(Rectangle r) {
    }

    public void repaint(long pTM, int pX, int pY, int pWidth, int pHeight) {
    }

    public void revalidate() {
    }

    public void validate() {
    }

}
