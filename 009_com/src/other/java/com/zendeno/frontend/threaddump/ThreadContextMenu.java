/*
 * Popup menu for the thread history table. Its two items switch to the CPU view, showing either
 * the call tree or the hot spots, limited to the thread of the selected row. One listener serves
 * both items and tells them apart by comparing the event source.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.session.ThreadData;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.ui.views.table.popup.PopupMenuHost;
import com.zendeno.frontend.ui.views.table.popup.TablePopupMenu;
import com.zendeno.frontend.d.b.thread.ThreadSelection;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class ThreadContextMenu extends TablePopupMenu<ThreadData> implements ActionListener {
    private JMenuItem callTreeItem = new JMenuItem(Messages.getString("show.call.tree.for.thread.action"));
    private JMenuItem hotSpotsItem;

    public ThreadContextMenu(ThreadHistoryView threadView) {
        super(threadView);
        callTreeItem.addActionListener(this);
        hotSpotsItem = new JMenuItem(Messages.getString("show.hot.spots.for.thread.action"));
        hotSpotsItem.addActionListener(this);
        // Runs last, once both items exist and have their listener.
        initMenu();
    }

    protected ThreadHistoryView getThreadView() {
        return (ThreadHistoryView) super.getHost();
    }

    @Override
    protected void fillMenu(MenuBuilder b) {
        b.add(callTreeItem, MenuBuilder.PRIORITY_HIGH);
        b.add(hotSpotsItem, MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == callTreeItem || source == hotSpotsItem) {
            CpuView cpuView = ((MainFrame) getThreadView().getFrame()).getSessionPanel()
                    .getView(CpuView.class);
            // The thread filter is set, and this view left, before the CPU view shows its result,
            // so that result covers only the chosen thread.
            cpuView.getThreadFilter().setThreadSelection(new ThreadSelection(getSelectedRow().getThreadId()));
            getThreadView().leaveView();
            if (source == callTreeItem) {
                // The null is cast to MethodDescriptor2 to pick that overload of showCallTree.
                cpuView.showCallTree((MethodDescriptor2) null);
            } else if (source == hotSpotsItem) {
                cpuView.showHotSpots();
            }
        }
    }

    @Override
    protected PopupMenuHost getHost() {
        return getThreadView();
    }
}
