/*
 * History link popup whose reset does nothing and whose clearSelection asks the frame context to
 * show the monitor view's dockable, doing nothing when there is no monitor view.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.monitor.popup.HistoryLinkPopup;
import com.zendeno.frontend.monitor.popup.MarkHost;
import com.zendeno.frontend.monitor.popup.MonitorViewBase;

import javax.swing.JComponent;

public class ThreadSnapshotAction extends HistoryLinkPopup {
    public ThreadSnapshotAction(MarkHost markHost, MainWindow frame, JComponent parentComponent) {
        super(markHost, frame, parentComponent);
    }

    @Override
    public void reset() {
    }

    @Override
    protected void clearSelection() {
        MonitorViewBase monitorView = getMonitorView();
        if (monitorView != null) {
            DockableView dockable = monitorView.getDockableView();
            dockable.getFrame().getFrameContext().showView(dockable);
        }
    }
}
