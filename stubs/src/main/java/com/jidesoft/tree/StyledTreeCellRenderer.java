// Stand-in for the commercial JIDE class of this name (com.jidesoft.tree), written only with the members this project calls.
package com.jidesoft.tree;

import com.jidesoft.swing.StyledLabel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * A tree cell renderer that shows each node as a StyledLabel. Subclasses fill in the label's text,
 * style ranges and icon in customizeStyledLabel; the selection and non-selection colours and the
 * leaf, open and closed icons work as in DefaultTreeCellRenderer.
 */
public class StyledTreeCellRenderer extends StyledLabel implements TreeCellRenderer {
    private Icon leafIcon = UIManager.getIcon("Tree.leafIcon");
    private Icon openIcon = UIManager.getIcon("Tree.openIcon");
    private Icon closedIcon = UIManager.getIcon("Tree.closedIcon");
    private Color textSelectionColor = UIManager.getColor("Tree.selectionForeground");
    private Color textNonSelectionColor = UIManager.getColor("Tree.textForeground");
    private Color backgroundSelectionColor = UIManager.getColor("Tree.selectionBackground");
    private Color backgroundNonSelectionColor = UIManager.getColor("Tree.textBackground");
    private Color borderSelectionColor = UIManager.getColor("Tree.selectionBorderColor");
    private boolean selected;
    private boolean hasFocus;

    public StyledTreeCellRenderer() {
        setOpaque(false);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        this.selected = selected;
        this.hasFocus = hasFocus;
        setFont(tree.getFont());
        setEnabled(tree.isEnabled());
        setForeground(selected ? textSelectionColor : textNonSelectionColor);
        customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
        return this;
    }

    /**
     * Sets the plain text of the node and the icon for its kind; subclasses replace or refine this.
     */
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                        int row, boolean hasFocus) {
        clearStyleRanges();
        setText(tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus));
        Icon icon = leaf ? leafIcon : expanded ? openIcon : closedIcon;
        if (tree.isEnabled()) {
            setIcon(icon);
        } else {
            setDisabledIcon(icon);
        }
    }

    /**
     * The cell is filled with the selection colour when selected, else with the non-selection
     * colour (none when it is null), and a focused row gets a border in the border selection colour.
     */
    @Override
    public void paint(Graphics g) {
        Color background = selected ? backgroundSelectionColor : backgroundNonSelectionColor;
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paint(g);
        if (hasFocus && borderSelectionColor != null) {
            g.setColor(borderSelectionColor);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }

    public Icon getLeafIcon() {
        return leafIcon;
    }

    public void setLeafIcon(Icon leafIcon) {
        this.leafIcon = leafIcon;
    }

    public Icon getOpenIcon() {
        return openIcon;
    }

    public void setOpenIcon(Icon openIcon) {
        this.openIcon = openIcon;
    }

    public Icon getClosedIcon() {
        return closedIcon;
    }

    public void setClosedIcon(Icon closedIcon) {
        this.closedIcon = closedIcon;
    }

    public Color getTextSelectionColor() {
        return textSelectionColor;
    }

    public void setTextSelectionColor(Color textSelectionColor) {
        this.textSelectionColor = textSelectionColor;
    }

    public Color getBackgroundSelectionColor() {
        return backgroundSelectionColor;
    }

    public void setBackgroundSelectionColor(Color backgroundSelectionColor) {
        this.backgroundSelectionColor = backgroundSelectionColor;
    }

    public Color getBackgroundNonSelectionColor() {
        return backgroundNonSelectionColor;
    }

    public void setBackgroundNonSelectionColor(Color backgroundNonSelectionColor) {
        this.backgroundNonSelectionColor = backgroundNonSelectionColor;
    }

    public void setBorderSelectionColor(Color borderSelectionColor) {
        this.borderSelectionColor = borderSelectionColor;
    }
}
