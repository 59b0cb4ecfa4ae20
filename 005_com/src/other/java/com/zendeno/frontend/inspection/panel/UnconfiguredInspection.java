/*
 * Sends only the current set id and the inspection kind, with no controls and no extra entries.
 * Because addConfiguration adds nothing, the panel shows no configuration box. buildEntries yields
 * just the kind entry as the cache key, so each kind has a single cached result.
 */
package com.zendeno.frontend.inspection.panel;

import com.zendeno.core.request.params.Query;
import com.zendeno.core.request.params.heap.InspectionParameters;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.List;

import javax.swing.JPanel;

/**
 * Inspection type for all inspections that don't require a configuration.
 *
 */
public class UnconfiguredInspection extends InspectionBase {

    public UnconfiguredInspection(InspectionType kind, InspectionsTab view) {
        super(kind, view);
    }

    @Override
    protected void addConfiguration(JPanel panel) {}

    @Override
    protected void addEntries(List<InspectionEntry> entries) {}

    @Override
    public Query createOperation(int id) {
        return new InspectionParameters(id, getInspectionContext().getKind());
    }

}
