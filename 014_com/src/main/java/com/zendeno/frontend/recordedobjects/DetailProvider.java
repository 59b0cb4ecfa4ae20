/*
 * Contract a view implements to tell detail consumers about its current selection, aggregation
 * level, filter rule, sort settings and table visibility. Info bundles a label, an item reference,
 * a liveness flag and a description for one selection.
 */
package com.zendeno.frontend.recordedobjects;

import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.calltree.ItemReference;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.frontend.allocation2.SelectionPath;

public interface DetailProvider
{
    public interface Info
    {
        public String getLabel();

        public ItemReference getReference();

        public boolean isLive();

        public String getDescription();
    }

  boolean isFiltered();

  ClassItem[] getSelectedNodes();

  SelectionPath getChildSource();

  boolean isSummaryOnly();

  AggregationLevel getAggregationLevel();

  SelectionPath getDetailSource();

  boolean canExpandAll();

  MonitorEntry getFilterRule();

  Info getSelectionState();

  ProbeSelection getSortInfo();

  boolean isTableVisible();
}
