/*
 * Action that lets the user pick two bookmarks in a BookmarkRangeDialog and adds the interval
 * between them to the chart's selection. The dialog is created on first use and reused afterwards.
 * Bookmark positions become chart x by subtracting the view's start offset.
 */
package com.zendeno.frontend.timeline.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.bookmark.range.BookmarkRangeDialog;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.IntervalSelectionChart;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SelectBookmarksAction extends ToolbarAction {
    private static final Icon bookmarkIcon = DialogUtil.loadIcon("bookmarks_16.png");

    private ChartSettingsHolder<FrontendContext, ?> graph;
    private BookmarkRangeDialog selectionDialog;

    public SelectBookmarksAction(ChartSettingsHolder<FrontendContext, ?> graph) {
        this.graph = graph;
        setName4(HeapWalkerMessages.getString("select.between.bookmarks.action"));
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("select.between.bookmarks.description"));
        putValue(SMALL_ICON, bookmarkIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Created lazily, so the owner window and bookmark model are read only on the first
        // trigger. Later runs reuse this dialog with that same model.
        if (selectionDialog == null) {
            selectionDialog = new BookmarkRangeDialog(graph.getOwnerWindow(), graph.getBookmarkModel());
        }

        // The selection is read right after setVisible2(true) returns, and a cancelled dialog adds
        // no interval.
        selectionDialog.setVisible2(true);
        if (!selectionDialog.isCancelled()) {
            TimelineMarker selectedBookmark1 = selectionDialog.getFirstSelectedEntry();
            TimelineMarker selectedBookmark2 = selectionDialog.getLastSelectedEntry();
            ((IntervalSelectionChart) graph.getView()).addInterval(toX(selectedBookmark1), toX(selectedBookmark2));
        }
    }

    private int toX(TimelineMarker bookmark) {
        // The absolute bookmark position minus the start offset gives chart x, so position 500
        // with offset 200 gives 300.
        return bookmark.getPosition() - ((IntervalSelectionChart) graph.getView()).getStartOffset();
    }
}
