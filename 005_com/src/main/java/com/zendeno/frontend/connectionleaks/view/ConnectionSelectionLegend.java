/*
 * Details panel for the selected row of a probe events table. A legend list shows whether the
 * operation ran directly or as an async or deferred operation, followed by its stack trace. A mode
 * selector switches between CPU hot spots, probe hot spots and probe call tree views. The owning
 * events view supplies the table, the context, the readiness check and the stack resolver.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.probes.common.StackTraceLegend;
import com.zendeno.frontend.events.Labeled;
import com.zendeno.frontend.probes.common.details.SelectionDetailsPanel;
import com.zendeno.frontend.probes.common.details.SelectionView;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListModel;

public class ConnectionSelectionLegend extends SelectionDetailsPanel {
    private AbstractEventsView<?, ?> parentView;

    public ConnectionSelectionLegend(AbstractEventsView<?, ?> connectionsView) {
        this.parentView = connectionsView;
        // parentView is assigned before initPanel because every override in this class reads it.
        initPanel();
    }

    @Override
    protected Class<SelectionViewType> getEnumClass() {
        return SelectionViewType.class;
    }

    @Override
    protected boolean isReady() {
        return parentView.isDataAvailable();
    }

    @Override
    protected JTable getTable() {
        return parentView.getEventTable();
    }

    @Override
    protected FrontendContext getMainView() {
        return parentView.getContext();
    }

    @Override
    protected ListModel<Object> createLegendModel() {
        DefaultListModel<Object> model = new DefaultListModel<>();

        // Only the first selected row is used; -1 means nothing is selected, and the model is
        // returned empty.
        int firstRow = parentView.getEventTable().getSelectedRow();
        if (firstRow > -1) {
            EventRow selectedRow = (EventRow) parentView.getEventTable().getRowAt(firstRow);

            ProbeEvent event = selectedRow.getEvent();
            ProbeConfig probeDef = parentView.getProbeSession().getModel().getProbeDef();
            // The operation-kind item is added only for probes with deferred operations. A
            // negative call tree id marks an async or deferred operation, with the text chosen by
            // isAsync; any other id marks a direct operation.
            if (probeDef.isDeferredOperations()) {
                Icon icon;
                String text;
                if (event.isNegativeCallTreeId()) {
                    icon = NodeIcons.asyncIcon;
                    if (probeDef.isAsync()) {
                        text = ProbeMessages.getString("legend.async.operation");
                    } else {
                        text = ProbeMessages.getString("legend.deferred.operation");
                    }
                } else {
                    icon = NodeIcons.syncIcon;
                    text = ProbeMessages.getString("legend.direct.operation");
                }
                model.addElement(new StackTraceLegend.Item(text, icon, false));
            }

            // The stack frames are appended after the kind item, formatted with the context's
            // display settings.
            List stackTrace = parentView.getStackResolver().getStackTrace(event);
            StackTraceFormatter.populateModel(getMainView().getDisplaySettings(), model, stackTrace);
        }
        return model;
    }

    protected SelectionViewType getSelectedMode() {
        return (SelectionViewType) getSelectedOption();
    }

    protected SelectionView createSelectionView(SelectionViewType selectionType) {
        switch (selectionType) {
            case PROBE_HOT_SPOTS:
                return new ProbeHotSpotsView(parentView);
            case CPU_HOT_SPOTS:
                return new CpuHotSpotsView(parentView);
            case PROBE_CALL_TREE:
                return new CallTreeEventsView(parentView);
            default:
                // Reached only for a constant without a case here; each of the three current
                // constants has one.
                throw new IllegalStateException(selectionType.name());
        }
    }

    @Override
    protected Labeled getCurrentMode() {
        return getSelectedMode();
    }

    @Override
    protected SelectionView createView(Labeled mode) {
        return createSelectionView((SelectionViewType) mode);
    }

    /**
     * Modes offered by the selector. The localized labels are looked up once, when the enum is
     * initialized. toString returns that label for display, while getLabel returns the constant
     * name.
     */
    public enum SelectionViewType implements SelectionDetailsPanel.Option, Labeled {
        CPU_HOT_SPOTS(ProbeMessages.getString("multiple.selection.cpu.hot.spots")),
        PROBE_HOT_SPOTS(ProbeMessages.getString("multiple.selection.probe.hot.spots")),
        PROBE_CALL_TREE(ProbeMessages.getString("multiple.selection.probe.call.tree"));

        private final String label;

        SelectionViewType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public String getLabel() {
            return name();
        }
    }
}
