/*
 * Context menu for the thread history list with two items that open the CPU view's call tree or
 * hot spots limited to the thread under the popup. Both items share one listener, this class,
 * which sets the CPU view's thread filter and then switches views.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.profile.ObjectRecord;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.d.b.b.list.PopupMenuHandler;
import com.zendeno.frontend.d.b.b.list.SelectableListView;
import com.zendeno.frontend.d.b.thread.ThreadSelection;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class ThreadPopupMenu extends PopupMenuHandler<ObjectRecord> implements ActionListener {

    /**
     * Created in the field initializer, while the hot spots item is created in the constructor;
     * both exist with listeners before initializeMenu is called.
     */
    private JMenuItem showCallTreeItem =
            new JMenuItem(Messages2.getString("show.call.tree.for.thread.action"));

    private JMenuItem showHotSpotsItem;

    public ThreadPopupMenu(ThreadHistoryView source) {
        super(source);
        showCallTreeItem.addActionListener(this);
        showHotSpotsItem = new JMenuItem(Messages2.getString("show.hot.spots.for.thread.action"));
        showHotSpotsItem.addActionListener(this);
        initializeMenu();
    }

    protected ThreadHistoryView getThreadView() {
        // Calls super.getListView(), because the override below delegates back here and would
        // otherwise recurse.
        return (ThreadHistoryView) super.getListView();
    }

    @Override
    protected void populate(MenuBuilder builder) {
        builder.addItem(showCallTreeItem, MenuBuilder.PRIORITY_LOW);
        builder.addItem(showHotSpotsItem, MenuBuilder.PRIORITY_LOW);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == showCallTreeItem || source == showHotSpotsItem) {
            CpuView cpuView = ((FrontendContext) getThreadView().getContext()).getSessionPanel()
                    .getView(CpuView.class);
            // The popup is hidden and the filter is set before the view is shown, so the call tree
            // or hot spots open already limited to the popup's selected thread.
            cpuView.getThreadFilter().setThreadSelection(new ThreadSelection(getSelectedItem().getRecord()));
            getThreadView().hidePopup();
            if (source == showCallTreeItem)
                cpuView.showCallTree((MethodDescriptor2) null);
            else if (source == showHotSpotsItem)
                cpuView.showHotSpots();
        }
    }

    @Override
    protected SelectableListView getListView() {
        return getThreadView();
    }
}
