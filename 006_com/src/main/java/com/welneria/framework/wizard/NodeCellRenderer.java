/*
 * Draws each wizard tree row by restyling one reused label. Header nodes get small dark gray text
 * and no icon. Flagged steps get gray plain text. Other steps get black text, bold when selected,
 * and are marked current when they are the model's hovered node and not selected. The icon depends
 * on the node's depth. The preferred size is always measured in the bold font, so a row's width
 * does not change when selection changes.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.SizedIcon;
import com.welneria.framework.gui.TextLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Custom Cell renderer for WizardTree.
 **/
public class NodeCellRenderer extends TextLabel implements TreeCellRenderer {
    /**
     * Used for steps directly under the root, in place of the bullet.
     */
    private static final Icon topLevelIcon = new SizedIcon(2, 16);
    private static final String imageDir = "images";
    private static final Icon bulletIcon = loadIcon("bullet.gif");
    private static final Color headerColor = new Color(164, 164, 164);
    private WizardTree model;
    private Font boldFont;
    private Font plainFont;
    private Font smallFont;

    /**
     * Resolves the name relative to this class's package inside the images directory, e.g.
     * bullet.gif becomes images/bullet.gif.
     */
    protected static Icon loadIcon (String name) {
        return new ImageIcon(NodeCellRenderer.class.getResource(imageDir + "/" + name));
    }

    public NodeCellRenderer (WizardTree model) {
        super();
        this.model = model;
        plainFont = new JLabel().getFont().deriveFont(Font.PLAIN);
        boldFont = plainFont.deriveFont(Font.BOLD);
        // The small font is 80% of the plain size, e.g. 12pt becomes 9.6pt.
        smallFont = plainFont.deriveFont(plainFont.getSize2D() * 0.8f);
    }

    public Component getTreeCellRendererComponent (JTree tree, Object value, boolean selected, boolean expanded,
        boolean leaf, int row, boolean focused) {
        if (value == null)
            return this;
        // Values that are not nodes come back with whatever text and style the previous row left
        // on the label.
        if (!(value instanceof WizardTreeNode))
            return this;
        WizardTreeNode treeNode = (WizardTreeNode) value;
        String text = value.toString();
        setText(text);
        if (treeNode.isHeader()) {
            setIcon(null);
            setFont(smallFont);
            setForeground(Color.DARK_GRAY);
            setCurrent(false);
        } else {
            // A path of length two is the root plus this node, so first-level steps get the narrow
            // spacer icon and deeper steps get the bullet.
            setIcon(treeNode.getPath().length == 2 ? topLevelIcon : bulletIcon);
            // Flagged steps stay plain even when their row is selected.
            if (treeNode.isSelected()) {
                // flagged nodes are drawn in gray
                setForeground(headerColor);
                setFont(plainFont);
                setCurrent(false);
            } else {
                setForeground(Color.BLACK);
                setFont(selected ? boldFont : plainFont);
                // Only unselected, unflagged step rows can show the hover state.
                setCurrent(value == model.getHoveredNode() && !selected);
            }
        }
        return this;
    }

    public Dimension getPreferredSize () {
        Font font = getFont();
        setFont(boldFont);
        Dimension preferredSize = super.getPreferredSize();
        // Adds ten pixels of slack to the bold width; the caller's font is restored so that
        // measuring does not change how the row paints.
        preferredSize.width += 10;
        setFont(font);
        return preferredSize;
    }
}
