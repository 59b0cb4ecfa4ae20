/*
 * Toolbar action that shows the graph view once the graph panel reports it is ready, and the
 * "graphNotice" view before that. The same key serves as its disabled notice.
 */
package com.zendeno.frontend.heap.actions2;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.heap.walker.objectset.ViewSwitcher;

import javax.swing.Action;
import javax.swing.Icon;

public class GraphAction extends ViewAction {

    private static final Icon ICON = IconLoader.loadIcon("heap_data_16.png");

    public GraphAction(ViewSwitcher cardSwitcher) {
        super(cardSwitcher, "graph");
        putValue(Action.NAME, "Graph");
        putValue(Action.SHORT_DESCRIPTION, "Show a graph of selected objects");
        putValue(Action.SMALL_ICON, ICON);
    }

    @Override
    protected String getCommandKey() {
        // The check runs on each click, so the graph replaces the notice on the first click after
        // the panel becomes ready.
        if (getButtonSize().getGraphHost().getGraphPanel().isGraphReady()) {
            return super.getCommandKey();
        }
        return "graphNotice";
    }

    @Override
    public Object getDisabledNotice() {
        return "graphNotice";
    }

}
