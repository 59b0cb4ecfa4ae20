/*
 * Toolbar action whose properties are set by PathsToGcRootConfigurer; when triggered, it calls the
 * reference tree panel's expandSelected.
 */
package com.zendeno.frontend.tree.references.nodes.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.selection.actions.PathsToGcRootConfigurer;
import com.zendeno.frontend.heapwalker.references3.ReferenceTreePanel;

import java.awt.event.ActionEvent;

public class FilterTreeAction extends ToolbarAction
{
    private ReferenceTreePanel view;

    public FilterTreeAction(ReferenceTreePanel view)
    {
        this.view = view;
        PathsToGcRootConfigurer.configure(this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        this.view.expandSelected();
    }

}
