/*
 * Toolbar action that shows a panel's current selection in the heap walker. It finds the heap
 * walker section through the session frame's session view. It then passes the selection host when
 * the panel provides one; otherwise it just refreshes the heap walker. Its setEnabled override can
 * turn an enable request into false while the session is running and in default-action mode,
 * unless the heap walker is analyzing.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.tree2.AggregationHost;
import com.zendeno.frontend.tree2.HostProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action that shows the current selection in the heap walker.
 */

public class ViewMouseHelper extends ToolbarAction {
    private static final Icon SNAPSHOT_ICON_16 = FrontendUtil.loadImage("snapshot_selection_16.png"),
            SNAPSHOT_ICON_24 = FrontendUtil.loadImage("snapshot_selection_24.png");

    private BaseViewPanel view;

    public ViewMouseHelper(BaseViewPanel view) {
        this.view = view;
        putValue(Action.NAME, "Show Selection In Heap Walker");
        putValue(Action.SHORT_DESCRIPTION, "Show the current selection in the heap walker view, taking a new heap dump if necessary");
        putValue(Action.SMALL_ICON, SNAPSHOT_ICON_16);
        putValue("largeIcon", SNAPSHOT_ICON_24);
        putValue("toolbarText", new String[]{"Show In", "Heap Walker"});
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // onLayout is called on the panel before the heap walker is looked up.
        view.onLayout();
        FrontendFrame frame = (FrontendFrame) view.getSession();
        // The section is looked up by its class, and the heap walker inside it is used for the
        // request.
        com.zendeno.frontend.views.HeapWalkerView heapView = (com.zendeno.frontend.views.HeapWalkerView) frame.getSessionView().findSection(com.zendeno.frontend.views.HeapWalkerView.class);
        HeapWalkerView heapWalkerView = heapView.getHeapWalker();
        // HostProvider is tested before AggregationHost, so a panel that is both uses the host it
        // provides. If that host is null, nothing is shown or refreshed.
        if (view instanceof HostProvider) {
            AggregationHost host = ((HostProvider) view).getHostView();
            if (host != null) {
                heapWalkerView.showSelectedObjects(host);
            }
        } else if (view instanceof AggregationHost) {
            heapWalkerView.showSelectedObjects((AggregationHost) view);
        } else {
            // When the panel offers no host, the heap walker is only refreshed.
            heapWalkerView.refreshView();
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // The panel's session is read on every call, including the setEnabled(false) in the
        // constructor. The panel must therefore already return a FrontendFrame session when this
        // action is built.
        ProfilingSessionController sessionControl = ((FrontendFrame) view.getSession()).getSessionControl();
        // Only an enable request is changed. Disabling always passes through. Suppose the session
        // is running, getDefaultAction is true and the heap walker is not analyzing:
        // setEnabled(true) then disables the action.
        if (enable && sessionControl.isRunning() && sessionControl.getDefaultAction()) {
            HeapWalkerView heapWalkerView = ((com.zendeno.frontend.views.HeapWalkerView) ((FrontendFrame) view.getSession()).getSessionView()
                    .findSection(com.zendeno.frontend.views.HeapWalkerView.class)).getHeapWalker();
            enable = heapWalkerView.isAnalyzing();
        }

        super.setEnabled(enable);
    }
}
