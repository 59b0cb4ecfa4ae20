/*
 * Renders a bookmark cell as a colored label, taking the swatch color from the bookmark and
 * showing the checked state when the bookmark draws a dashed stroke.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.ColorLabelCellRenderer;
import com.zendeno.core.model.Bookmark;

import java.awt.Color;

class BookmarkRowRenderer extends ColorLabelCellRenderer
{

    BookmarkRowRenderer()
    {
    }

    @Override
    protected Color getColor(Object rowObject)
    {
        return ((Bookmark)rowObject).getColor();
    }

    @Override
    protected boolean isChecked(Object rowObject)
    {
        // Compares by reference, so only the shared Bookmark.dashedStroke instance counts as
        // dashed, not an equal copy.
        return ((Bookmark)rowObject).getStroke() == Bookmark.dashedStroke;
    }

}
