/*
 * Adapts AbstractTreeSelector for FilterSelectionReport by treating each selection object as the
 * list of its own nodes.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.heapwalker.AbstractTreeSelector;

import java.util.List;

import javax.swing.JPanel;

class SelectionPanel extends AbstractTreeSelector {

    final FilterSelectionReport owner;

    SelectionPanel(FilterSelectionReport filterSelectionReport, JPanel detailsPanel,
                   List list, String selectionPath) {
        super(filterSelectionReport, detailsPanel, list, selectionPath);
        owner = filterSelectionReport;
    }

    @Override
    protected List getNodes(Object selection) {
        // Each selection is one path list, because FilterSelectionReport passes its values wrapped
        // in a singleton list.
        return (List) selection;
    }
}
