/*
 * List cell renderer that shows a bookmark as its label with a color swatch. Other values, such as
 * the placeholder text, are drawn as the default renderer draws them and get no icon.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.model.Bookmark;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class ComparisonItemRenderer extends DefaultListCellRenderer
{
    /**
     * One icon instance is recolored for each cell; this works because each cell is painted before
     * the next one is rendered.
     */
    private ColorSwatchIcon swatchIcon = new ColorSwatchIcon(Color.BLACK);

    public ComparisonItemRenderer()
    {
        setIconTextGap(5);
    }

    @Override
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
        // The default renderer sets colors and text first, then text and icon are overridden for
        // bookmarks.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof Bookmark)
        {
            Bookmark bookmark = (Bookmark) value;
            setText(bookmark.getLabel());
            swatchIcon.setColor(bookmark.getColor());
            setIcon(swatchIcon);
        }
        else
        {
            setIcon(null);
        }
        return this;
    }
}
