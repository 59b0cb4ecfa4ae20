/*
 * Tab bar with exactly two tabs, in order: the action built by the owner's createActions, then an
 * operations action.
 */
package com.zendeno.frontend.mbean.view;

import com.zendeno.frontend.bookmarks.ViewSelectorBar;
import com.zendeno.frontend.operations.OperationsAction;

import java.util.Arrays;
import java.util.List;

public class ViewTabList
    extends ViewSelectorBar<BaseMBeanAction<?>>
{
    private List<BaseMBeanAction<?>> tabs;


    public ViewTabList( ContentPanelBase owner )
    {
        // Arrays.asList gives a fixed-size list, so tabs cannot be added or removed.
        tabs = Arrays.<BaseMBeanAction<?>>asList( owner.createActions(), new OperationsAction( owner ) );

        build();
    }


    @Override
    protected List<BaseMBeanAction<?>> getActions()
    {
        return tabs;
    }
}
