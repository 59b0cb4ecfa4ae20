/*
 * A multi-view panel whose view is chosen by a HotspotType and a HistogramColumn picked in a combo
 * box. The selected column supplies the metric, and together with the selected view type it forms
 * the ViewKey used as view descriptor. Changing the combo selection triggers updateView, except
 * while setTypeModel is replacing the model. The event table and frontend context come from the
 * EventsView passed in.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.GenericComboBox;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings3.HistogramColumn;
import com.zendeno.frontend.views.common.multi.MultiSelectionPanel;
import com.zendeno.frontend.views.common.multi.ViewDescriptor;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.eventcalc.RefreshableView;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListModel;

public abstract class HotspotTypePanel extends MultiSelectionPanel implements RefreshableView {
    /**
     * Component name given to the column combo box in initComponents.
     */
    public static final String hotspotTypeDropDown = "hotspotTypeDropDown";
    private EventsView hostView;
    private GenericComboBox<HistogramColumn> typeCombo;
    /**
     * True only while setTypeModel swaps the combo model, so the resulting combo events do not
     * rebuild the view.
     */
    private boolean updatingModel;

    public HotspotTypePanel(EventsView owner) {
        hostView = owner;
        init();
    }

    protected EventsView getHostView() {
        return hostView;
    }

    public HistogramColumn getSelectedType() {
        return (HistogramColumn) typeCombo.getSelectedItem();
    }

    protected ViewKey createRequest() {
        // Pairs the selected view type with the metric of the selected column; HotspotBasePanel
        // reads these as viewType and mode.
        return new ViewKey((HotspotType) getSelectedViewType(), getSelectedType().getMetric());
    }

    @Override
    protected Class<HotspotType> getViewTypeClass() {
        return HotspotType.class;
    }

    @Override
    protected boolean isViewTypeSelectable() {
        return true;
    }

    @Override
    protected JTable getTable() {
        return hostView.getEventTable();
    }

    @Override
    protected FrontendContext getProfilerFrontend() {
        return (FrontendContext) hostView.getFrontendContext();
    }

    @Override
    protected ListModel<Object> getListModel() {
        return null;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Starts with only the event-count column until setTypeModel supplies another list.
        typeCombo = new GenericComboBox<>(new HistogramColumn[] { HistogramColumn.EVENT_COUNT });
        typeCombo.setName(hotspotTypeDropDown);
        typeCombo.setRenderer(new TypeRenderer());
    }

    private static class TypeRenderer extends StyledListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Renders the column's label in place of its toString.
            return super.getListCellRendererComponent(list, getDisplayText(value), index, isSelected, cellHasFocus);
        }

        private String getDisplayText(Object value) {
            if (value instanceof HistogramColumn) {
                return ((HistogramColumn) value).getLabel();
            }
            // Any other value falls back to its toString.
            return value.toString();
        }
    }

    @Override
    protected void addComponents(JPanel panel) {
        super.addComponents(panel);
        // In a non-stacked layout the combo is added with "split", so the following components
        // share its cell.
        panel.add(typeCombo, isStacked() ? "" : "split");
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        typeCombo.addActionListener(event -> {
            if(!updatingModel) updateView();
        });
    }

    public void setTypeModel(DefaultComboBoxModel<HistogramColumn> model) {
        updatingModel = true;
        try {
            // The finally block clears the flag even if setModel throws, so later combo events are
            // not suppressed for good.
            typeCombo.setModel(model);
        } finally {
            updatingModel = false;
        }
        // The combo is hidden when the model has no entries.
        typeCombo.setVisible(model.getSize() > 0);
    }

    @Override
    public void dataChanged() { }

    @Override
    protected ViewDescriptor createViewDescriptor() {
        return createRequest();
    }

    /**
     * The two view kinds a panel can show; toString returns the localized label for display.
     */
    public enum HotspotType implements MultiSelectionPanel.ViewType {
        HOT_SPOTS(JfrMessages.getString("multiple.selection.hot.spots")),
        CALL_TREE(JfrMessages.getString("multiple.selection.call.tree"));
        private final String text;
        HotspotType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
