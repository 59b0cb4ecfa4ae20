/*
 * Popup menu for the thread history list that offers a call tree or hot spots view for the thread
 * under the popup. Choosing either item narrows the analysis view's thread selector to that
 * thread's id, clears the history list selection and then opens the chosen view.
 */
package com.zendeno.frontend.threaddump;

import static com.zendeno.frontend.FrontendMessages.getMessage;

import com.welneria.framework.gui.menu.MenuLayoutBuilder;
import com.zendeno.core.data.ThreadRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.bookmark.FilterableListView;
import com.zendeno.frontend.bookmark.ItemPopupMenu;
import com.zendeno.frontend.threadselector.SelectionFilter;
import com.zendeno.frontend.views.AnalysisViewHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class ThreadMenuActions extends ItemPopupMenu<ThreadRecord> implements ActionListener {
    private JMenuItem callTreeItem;
    private JMenuItem hotSpotsItem;

    public ThreadMenuActions(ThreadHistoryView listView) {
        super(listView);
        initMenu();
    }

    /**
     * The constructor only accepts a ThreadHistoryView, so this cast holds for menus it builds.
     */
    protected ThreadHistoryView getHistoryView() {
        return (ThreadHistoryView)super.getListView();
    }

    @Override
    protected void addMenuItems(MenuLayoutBuilder builder) {
        callTreeItem = new JMenuItem(getMessage("show.call.tree.for.thread.action"));
        callTreeItem.addActionListener(this);

        hotSpotsItem = new JMenuItem(getMessage("show.hot.spots.for.thread.action"));
        hotSpotsItem.addActionListener(this);

        builder.add(callTreeItem, MenuLayoutBuilder.PRIORITY_HIGH);
        builder.add(hotSpotsItem, MenuLayoutBuilder.PRIORITY_HIGH);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only the two items created in addMenuItems are handled; events from any other source are
        // ignored.
        if (source == callTreeItem || source == hotSpotsItem) {
            AnalysisViewHolder viewHolder = getHistoryView().getFrame().getFrameContext().getViewHolder(AnalysisViewHolder.class);
            // The filter is set before the view is shown, so the call tree or hot spots open
            // already limited to the thread the popup was opened on.
            SelectionFilter selectionFilter = new SelectionFilter(getPopupTarget().getThreadId());
            viewHolder.getThreadSelector().setFilter(selectionFilter);

            getHistoryView().resetSelection();
            if (source == callTreeItem) {
                // The cast selects the FrameRef overload of showCallTree when passing null.
                viewHolder.showCallTree((FrameRef)null);
            }
            else if (source == hotSpotsItem){
                viewHolder.showHotSpots();
            }
        }
    }

    @Override
    protected FilterableListView getListView() {
        return getHistoryView();
    }
}
