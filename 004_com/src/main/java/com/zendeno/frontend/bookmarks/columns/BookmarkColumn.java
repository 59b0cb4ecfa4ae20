/*
 * Column that shows each bookmark itself. A colored cell renderer draws it using the bookmark's
 * color and emphasis style, and rows are compared by description text with a custom sort mode and
 * the lowest sort priority of the bookmark columns shown here.
 */
package com.zendeno.frontend.bookmarks.columns;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.components.ButtonPanelBase;
import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.columns.ColumnSource;
import com.zendeno.frontend.display.base.columns.SortMode;
import com.zendeno.frontend.views.toolbar.bookmarks.BookmarkTableModel;

import java.awt.Color;

public class BookmarkColumn extends AbstractBookmarkColumn {
    public BookmarkColumn(ColumnSource<MainWindow,BookmarkTableModel> bookmarks) {
        super(FrontendMessages.getMessage("bookmark.column"), bookmarks);
    }

    @Override
    public Object getValue(Bookmark bookmark) {
        // Returns the whole bookmark rather than one field, so the renderer can read both its
        // color and its style from the same value.
        return bookmark;
    }

    @Override
    protected SortMode getSortMode() {
        return SortMode.CUSTOM;
    }

    @Override
    protected ButtonPanelBase createRenderer() {
        return new BookmarkRenderer();
    }

    @Override
    public int compareValues(Bookmark o1, Bookmark o2) {
        // Plain String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
        // uppercase letters have lower char codes.
        return o1.getDescription().compareTo(o2.getDescription());
    }

    @Override
    protected int getSortPriority() {
        return -1;
    }

    private static class BookmarkRenderer extends TableUtils.ColoredCellRenderer {
        @Override
        protected Color getColor(Object obj) {
            // The cast holds because getValue hands the bookmark itself to the renderer.
            return ((Bookmark)obj).getColor();
        }

        @Override
        protected boolean isEmphasized(Object o) {
            // Compared by reference against the EMPHASIZED_STYLE constant, so only that exact
            // style draws the cell emphasized.
            return ((Bookmark)o).getStyle() == Bookmark.EMPHASIZED_STYLE;
        }
    }
}
