/*
 * Moves a selection from a display view into the heap walker, or refreshes the heap walker when
 * the view offers no selection. The selection comes either from a provider that the view exposes
 * or from the view itself. It is passed on only when a selection is available. The enabled state
 * is further limited while a connected session is opening a snapshot.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.DisplayView;
import com.zendeno.frontend.views.HeapWalkerSection;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.memory.HeapWalkerSelectionSource;
import com.zendeno.frontend.views.memory.SelectionSourceProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowInHeapWalkerAction extends ToolbarAction
{
    private static final Icon smallIcon=FrontendUtil.loadImage("snapshot_selection_16.png");
    private static final Icon largeIcon=FrontendUtil.loadImage("snapshot_selection_24.png");

    private DisplayView<MainWindow> heapWalkerView;

    public ShowInHeapWalkerAction(DisplayView<MainWindow> heapWalkerView)
    {
        // Assigned before setEnabled(false) below, because the overridden setEnabled reads the
        // session through this view.
        this.heapWalkerView=heapWalkerView;

        putValue(Action.NAME,FrontendMessages.getMessage("show.in.heap.walker.action"));
        putValue(Action.SHORT_DESCRIPTION,FrontendMessages.getMessage("show.in.heap.walker.description"));
        putValue(Action.SMALL_ICON,smallIcon);
        putValue("largeIcon",largeIcon);
        setToolbarText(FrontendMessages.getMessage("show.in.heap.walker.toolbar"));

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The source view is notified first; only then is the heap walker view looked up in the
        // main window's registry.
        heapWalkerView.beforeNavigation();
        HeapWalkerView view=heapWalkerView.getMainWindow().getViewRegistry().getView(HeapWalkerSection.class).
            getHeapWalkerView();

        if (heapWalkerView instanceof SelectionSourceProvider) {
            HeapWalkerSelectionSource selectedObject=((SelectionSourceProvider)heapWalkerView).getSelectionSource();
            // A provider with no current selection (null) makes the click do nothing.
            if (selectedObject!=null)
                showObject(view,selectedObject);
        } else if (heapWalkerView instanceof HeapWalkerSelectionSource)
            showObject(view,(HeapWalkerSelectionSource)heapWalkerView);
        else
            view.confirmAndRefresh();
    }

    private void showObject(HeapWalkerView view,HeapWalkerSelectionSource selectedObject)
    {
        if (selectedObject.isSelectionAvailable())
            view.showSelectionFromRemote(selectedObject);
    }

    @Override
    public void setEnabled(boolean newValue)
    {
        ProfilingSession session=heapWalkerView.getMainWindow().getProfilingSession();
        // Disabling always passes through. Enabling while connected and opening a snapshot is
        // allowed only for a local session, so for example true becomes false for a remote one.
        if (newValue && session.isConnected() && session.isSnapshotOpening()) {
            newValue=session.isLocalSession();
        }
        super.setEnabled(newValue);
    }
}
