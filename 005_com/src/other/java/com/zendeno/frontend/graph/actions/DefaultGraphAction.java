/*
 * Action that is disabled by default and whose values are filled in by
 * PathsToGcRootAction.configure when it is constructed.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.graph.view.DisabledByDefaultAction;
import com.zendeno.frontend.graphactions.PathsToGcRootAction;

public class DefaultGraphAction extends DisabledByDefaultAction
{
    public DefaultGraphAction() {
        PathsToGcRootAction.configure(this);
    }
}
