/*
 * Hotspot selector panel that puts a view selector in the toolbar and builds a legend for the
 * selected event row. When the probe's options enable deferred operations, the legend starts with
 * an icon and label marking the operation as async, deferred or direct, followed by the probe
 * model's legend items for the event. The drop-down holds SelectionKind values, and each kind maps
 * to one selection view: CPU hot spots, probe hot spots or the probe call tree.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.agent.probe.ProbeOptions;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.calltree.payload.NodeIcons;
import com.zendeno.frontend.views.base.Legend;
import com.zendeno.frontend.views.base.LegendHelper;
import com.zendeno.frontend.views.base.panels.ChoiceBox;
import com.zendeno.frontend.views.base.panels.SelectionType;
import com.zendeno.frontend.views.base.panels.SelectionView;
import com.zendeno.frontend.views.base.panels.ViewSelector;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.hotspot.view.CpuHotSpotEventsView;
import com.zendeno.frontend.hotspot.view.ProbeCallTreeEventsView;
import com.zendeno.frontend.hotspot.view.ProbeHotSpotEventsView;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.ListModel;

public class ProbeSelectionView extends HotspotSelectorPanel {

    /**
     * Created in createComponents and used by addTo and setPanelVisible, so those must run after
     * it.
     */
    private ViewSelector viewSelector;

    public ProbeSelectionView(ProbeEventsView view) {
        super(view);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        viewSelector = new ViewSelector(getEventSource());
    }

    @Override
    protected void addTo(JPanel toolbarPanel) {
        super.addTo(toolbarPanel);
        toolbarPanel.add(viewSelector, "gapleft push");
    }

    @Override
    public void setPanelVisible(boolean visible) {
        super.setPanelVisible(visible);
        // The selector is refreshed on every visibility change, whether shown or hidden.
        viewSelector.refresh();
    }

    @Override
    protected ListModel<Object> getListModel() {
        ProbeEventsView owner = getEventSource();
        DefaultListModel<Object> result = new DefaultListModel<>();
        int row = owner.getTreeTable().getSelectedRow();
        // With no selected row (-1) the list model stays empty.
        if (row > -1) {
            // The cast requires every table row to be a ProbeEventRow.
            ProbeEvent probeEvent = ((ProbeEventRow) owner.getTreeTable()
                .getRowAt(row))
                .getEvent();
            ProbeDescriptor settings = owner.getContext().getDescriptor();
            ProbeOptions options = settings.getOptions();
            // The operation legend entry exists only when deferred operations are enabled.
            if (options.isDeferredOperations()) {
                ThemedSvgIcon icon;
                String label;
                // A negative call tree id gets the async icon, labelled async when the async
                // option is set and deferred otherwise; any other id gets the sync icon and the
                // direct label.
                if (probeEvent.isNegativeCallTreeId()) {
                    icon = NodeIcons.asyncIcon;
                    if (options.isAsync()) {
                        label = ProbeMessages.getString("legend.async.operation");
                    } else {
                        label = ProbeMessages.getString("legend.deferred.operation");
                    }
                } else {
                    icon = NodeIcons.syncIcon;
                    label = ProbeMessages.getString("legend.direct.operation");
                }
                result.addElement(new Legend.Item(label, icon, false));
            }

            // The model's legend items come after the operation entry, if there is one.
            List selection = owner.getProbeModel().getLegendItems(probeEvent);
            LegendHelper.addItems(getHost().getSession(), result, selection);
        }

        return result;
    }

    protected SelectionView hotspotTypeOf(SelectionKind kind) {
        // The switch covers all three constants, so it needs no default.
        return switch (kind) {
            case CPU_HOT_SPOTS -> new CpuHotSpotEventsView(this);
            case PROBE_HOT_SPOTS -> new ProbeHotSpotEventsView(this);
            case PROBE_CALL_TREE -> new ProbeCallTreeEventsView(this);
        };
    }

    @Override
    protected Class<SelectionKind> getEnumClass() {
        return SelectionKind.class;
    }

    protected SelectionKind populateDropDown() {
        // The cast requires the selected drop-down item to be a SelectionKind.
        return (SelectionKind) getSelectedItem();
    }

    @Override
    protected SelectionType getSelectionKind() {
        return populateDropDown();
    }

    @Override
    protected SelectionView createSelectionViewFor(SelectionType kind) {
        return hotspotTypeOf((SelectionKind) kind);
    }

    /**
     * Labels are looked up once, when the enum initializes, and the key is the constant name, e.g.
     * "PROBE_CALL_TREE".
     */
    public enum SelectionKind implements ChoiceBox.Choice, SelectionType {
        CPU_HOT_SPOTS(ProbeMessages.getString("multiple.selection.cpu.hot.spots")),
        PROBE_HOT_SPOTS(ProbeMessages.getString("multiple.selection.probe.hot.spots")),
        PROBE_CALL_TREE(ProbeMessages.getString("multiple.selection.probe.call.tree"));

        private final String label;

        SelectionKind(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public String getKey() {
            return name();
        }
    }
}
