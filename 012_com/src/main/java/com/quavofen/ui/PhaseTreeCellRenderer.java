/*
 * Paints each tree node as a label. Sub-phase headings get small dark gray text with no icon,
 * top-level phases get the node icon, and sub-phases get a bullet. Disabled phases turn gray, the
 * selected phase turns bold, and the node the tree reports as hovered is highlighted while it is
 * not selected.
 */
package com.quavofen.ui;

import com.app.ui.BaseTreeCellRenderer;
import com.app.ui.SizedIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class PhaseTreeCellRenderer extends BaseTreeCellRenderer implements TreeCellRenderer
{
    private static final Icon nodeIcon = new SizedIcon(2, 16);
    private static final String IMAGE_DIR = "images";
    protected static Icon loadIcon(String filename) {
        // Resolved relative to this class's package, so the image is looked up in an images folder
        // beside it.
        return new ImageIcon(PhaseTreeCellRenderer.class.getResource(IMAGE_DIR + "/" + filename));
    }
    private static final Icon bulletIcon = loadIcon("bullet.gif");
    private static final Color disabledColor = new Color(164, 164, 164);

    private PhaseTree tree;
    private Font boldFont;
    private Font plainFont;
    private Font smallFont;

    public PhaseTreeCellRenderer(PhaseTree phaseTree)
    {
        tree = phaseTree;
        plainFont = new JLabel().getFont().deriveFont(Font.PLAIN);
        boldFont = plainFont.deriveFont(Font.BOLD);
        // 80% of the plain size, so a 12 pt font becomes 9.6 pt.
        smallFont = plainFont.deriveFont(plainFont.getSize2D() * 0.8f);
    }

    public Component getTreeCellRendererComponent(JTree jTree, Object object, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // For any other object, the text, icon and font set by the previous call stay in place.
        if (object != null && object instanceof PhaseNode)
        {
            PhaseNode phase = (PhaseNode)object;
            setText(object.toString());
            if (phase.isLabel())
            {
                setIcon(null);
                setFont(smallFont);
                setForeground(Color.darkGray);
                setHighlighted(false);
            }
            else
            {
                // A path of length 2, the root plus the node, marks a top-level phase.
                setIcon(phase.getPath().length == 2 ? nodeIcon : bulletIcon);
                if (phase.isDisabled())
                {
                    setForeground(disabledColor);
                    setFont(plainFont);
                    setHighlighted(false);
                }
                else
                {
                    setForeground(Color.black);
                    setFont(selected ? boldFont : plainFont);
                    setHighlighted(object == tree.getHoveredNode() && !selected);
                }
            }
        }

        return this;
    }

    public Dimension getPreferredSize()
    {
        // measure with the bold font so the width does not change on selection
        Font font = getFont();
        setFont(boldFont);
        Dimension size = super.getPreferredSize();
        // Adds 10 pixels of padding to the measured width.
        size.width += 10;
        // Restores the font the cell is actually painted with.
        setFont(font);
        return size;
    }
}
