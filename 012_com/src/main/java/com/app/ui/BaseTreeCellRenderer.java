package com.app.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Label that tree cell renderers and link labels start from: it can paint a hover highlight
 * behind its content and underline its text like a web link.
 */
public class BaseTreeCellRenderer extends JLabel
{
    private boolean highlighted;
    private boolean linkStyle;

    public BaseTreeCellRenderer()
    {
    }

    public BaseTreeCellRenderer(String text)
    {
        super(text);
    }

    public void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
    }

    public void setLinkStyle(boolean linkStyle)
    {
        if (this.linkStyle != linkStyle)
        {
            this.linkStyle = linkStyle;
            repaint();
        }
    }

    protected void paintComponent(Graphics g)
    {
        if (highlighted)
        {
            Color selection = UIManager.getColor("Tree.selectionBackground");
            if (selection == null)
            {
                selection = Color.blue;
            }
            g.setColor(new Color(selection.getRed(), selection.getGreen(), selection.getBlue(), 64));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
        String text = getText();
        if (linkStyle && text != null && text.length() > 0)
        {
            FontMetrics metrics = g.getFontMetrics(getFont());
            Insets insets = getInsets();
            Rectangle viewRect = new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right,
                                               getHeight() - insets.top - insets.bottom);
            Rectangle iconRect = new Rectangle();
            Rectangle textRect = new Rectangle();
            SwingUtilities.layoutCompoundLabel(this, metrics, text, getIcon(), getVerticalAlignment(), getHorizontalAlignment(),
                                               getVerticalTextPosition(), getHorizontalTextPosition(), viewRect, iconRect,
                                               textRect, getIconTextGap());
            int y = textRect.y + metrics.getAscent() + 1;
            g.setColor(getForeground());
            g.drawLine(textRect.x, y, textRect.x + textRect.width - 1, y);
        }
    }
}
