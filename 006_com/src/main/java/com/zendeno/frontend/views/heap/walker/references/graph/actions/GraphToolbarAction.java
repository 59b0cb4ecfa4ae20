/*
 * Graph action whose whole setup is left to PathsToGcRootConfigurer.configure.
 */
package com.zendeno.frontend.views.heap.walker.references.graph.actions;

import com.zendeno.frontend.view.graph.BackgroundGraphAction;
import com.zendeno.frontend.selection.actions.PathsToGcRootConfigurer;

public class GraphToolbarAction extends BackgroundGraphAction {

    public GraphToolbarAction() {
        PathsToGcRootConfigurer.configure(this);
    }
}
