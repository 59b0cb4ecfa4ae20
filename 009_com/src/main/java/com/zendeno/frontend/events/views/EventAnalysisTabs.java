/*
 * Tabs that analyse the events selected in an events view, offering CPU hot spots, probe hot spots
 * and a probe call tree. Each tab's content is built on demand from the AnalysisView constant. The
 * table, owning frame and enabled state all come from the view. The legend lists the selected
 * event's stack and, when deferred operations are on, a marker line saying whether the event was
 * deferred/async or direct.
 */
package com.zendeno.frontend.events.views;

import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.common.gui.icons.Icons;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.toplevel.common.StackList;
import com.zendeno.frontend.toplevel.common.StackListHelper;
import com.zendeno.frontend.views.shared.selection.AbstractSelectionTabs;
import com.zendeno.frontend.views.shared.selection.SelectionAnalysisType;
import com.zendeno.frontend.views.shared.selection.SelectionAnalysisView;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListModel;

public class EventAnalysisTabs extends AbstractSelectionTabs {

    /**
     * The constants' names double as persistent keys through getKey, so renaming a constant
     * changes its key. toString supplies the localized tab label.
     */
    public enum AnalysisView implements AbstractSelectionTabs.Keyed, SelectionAnalysisType {
        CPU_HOT_SPOTS(ProbeMessages.getString("multiple.selection.cpu.hot.spots")),
        PROBE_HOT_SPOTS(ProbeMessages.getString("multiple.selection.probe.hot.spots")),
        PROBE_CALL_TREE(ProbeMessages.getString("multiple.selection.probe.call.tree"));

        private final String displayName;

        AnalysisView(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }

        @Override
        public String getKey() {
            return name();
        }
    }

    private AbstractEventsView<?, ?> view;

    public EventAnalysisTabs(AbstractEventsView<?, ?> view) {
        this.view = view;
        // init runs only after view is assigned, because the overridden getters used during setup
        // read view.
        init();
    }

    @Override
    protected Class<AnalysisView> getViewClass() {
        return AnalysisView.class;
    }

    @Override
    protected boolean isViewEnabled() {
        return view.isAnalysisVisible();
    }

    @Override
    protected JTable getTable() {
        return view.getTreeTable();
    }

    @Override
    protected FrontendFrame getOwnerPanel() {
        return view.getFrame();
    }

    @Override
    protected ListModel<Object> buildLegendModel() {
        DefaultListModel listModel = new DefaultListModel<>();
        // With no selected row, the legend stays empty.
        int selectedRow = view.getTreeTable().getSelectedRow();
        if (selectedRow > -1) {
            // Assumes the selected row is an EventRow. For a secondary row, getEvent gives the
            // secondary event.
            EventRow treeTableNode = (EventRow)view.getTreeTable().getRowAt(selectedRow);
            ProbeEvent event = treeTableNode.getEvent();
            ProbeInfo stackRecordingSettings = view.getProbeContext().getDetailRequest().getProbeInfo();
            if (stackRecordingSettings.isDeferredOperations()) {
                String description;
                Icon descriptionIcon;
                // Events with a negative call tree id are marked as async or deferred operations,
                // depending on the probe's async setting. All other events are marked as direct.
                if (event.isNegativeCallTreeId()) {
                    description = stackRecordingSettings.isAsync() ? ProbeMessages.getString("legend.async.operation") : ProbeMessages.getString("legend.deferred.operation");
                    descriptionIcon = Icons.DEFERRED_OPERATION;
                } else {
                    description = ProbeMessages.getString("legend.direct.operation");
                    descriptionIcon = Icons.DIRECT_OPERATION;
                }
                listModel.addElement(new StackList.Entry(description, descriptionIcon, false));
            }
            List stackEntries = view.getStackResolver().getStack(event);
            StackListHelper.addStack(getOwnerPanel().getSession(), listModel, stackEntries);
        }
        return listModel;
    }

    protected AnalysisView getSelectedView() {
        return (AnalysisView)getSelectedItem();
    }

    protected SelectionAnalysisView createAnalysisView(AnalysisView analysisView) {
        return switch (analysisView) {
            case CPU_HOT_SPOTS -> new CpuHotSpotsView(view);
            case PROBE_HOT_SPOTS -> new ProbeHotSpotsView(view);
            case PROBE_CALL_TREE -> new ProbeCallTreeView(view);
        };
    }

    @Override
    protected SelectionAnalysisType getDefaultView() {
        // The default view is whichever tab is currently selected, so that choice is kept when the
        // tabs are rebuilt.
        return getSelectedView();
    }

    @Override
    protected SelectionAnalysisView createViewFor(SelectionAnalysisType analysisView) {
        return createAnalysisView((AnalysisView)analysisView);
    }

}
