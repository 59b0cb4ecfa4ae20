/*
 * Dialog in which the user picks the elements to track. It has up to two tabs: a table of control
 * objects when the agent probe can track CONTROL_OBJECT_FROM_ID and has a control object view, and
 * a tree of hot spots when it can track HOTSPOT and has a payload. The selected tab, used as a
 * TrackingSource, supplies the TrackingInfo. Showing the dialog and changing tabs refresh that
 * tab's selection, and isCreateAllowed refuses with a message while nothing is selected.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.i.a.table.TitledFormPanel;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class TrackingSelectionDialog extends TitledFormPanel {

    private static final String VIEW_KEY = "zendeno.views.probes.timeLine";
    private static final int DEFAULT_HEIGHT = 600;
    private static final int DEFAULT_WIDTH = 1000;

    private TrackingTreePanel hotSpotView;
    private TrackingTablePanel controlObjectView;
    private JTabbedPane tabs;
    private ProbeDetailView context;

    public TrackingSelectionDialog(final ProbeDetailView p_view) {
        super((FrontendFrame) p_view.getSession().getSession());
        context = p_view;
        initialize((FrontendFrame) p_view.getSession().getSession(), "Probe Tracker Element Selection");
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    /**
     * Panels are only built for the supported types. The tabs are created here but filled in
     * createContent, which depends on these fields.
     */
    @Override
    protected void createComponents() {
        super.createComponents();
        final Probe3 t_node = context.getNode().getAgentProbe();
        final Collection t_types = t_node.getTrackableObjects();
        if (t_types.contains(ProbeObjectType.CONTROL_OBJECT_FROM_ID) && t_node.isControlObjectView()) {
            controlObjectView = new TrackingTablePanel(this, context);
        }
        if (t_types.contains(ProbeObjectType.HOTSPOT) && t_node.isPayload()) {
            hotSpotView = new TrackingTreePanel(this, context);
        }
        tabs = new JTabbedPane();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        tabs.addChangeListener(new SelectionTabListener(this));
    }

    @Override
    protected JComponent createContent() {
        final JPanel t_content = new JPanel(new MigLayout("insets 0", "[grow]", "[grow]"));
        if (controlObjectView != null) {
            // The control object tab is titled with the probe's plural name.
            tabs.addTab(context.getNode().getPluralName(), controlObjectView);
        }
        if (hotSpotView != null) {
            tabs.addTab("Hot Spots", hotSpotView);
        }
        t_content.add(tabs, "grow");
        return t_content;
    }

    /**
     * Asks the selected tab's panel to re-evaluate its selection.
     */
    final void refreshCurrentTab() {
        getSelectedPanel().onSelectionChanged();
    }


    @Override
    protected String getTitleText() {
        return "Select elements to be tracked:";
    }

    @Override
    protected String getTitle() {
        return VIEW_KEY;
    }

    /**
     * Without a selection, a message is shown and the dialog is not confirmed.
     */
    @Override
    protected boolean isCreateAllowed() {
        if (getTrackingInfo() == null) {
            FrontendUtil.showMessage(getWindow(), "Please select one or more elements to be tracked.", 2);
            return false;
        }
        return true;
    }

    public TrackingInfo getTrackingInfo() {
        return getSelectedPanel().getTrackingInfo();
    }

    /**
     * Each tab component is used as a TrackingSource.
     */
    private TrackingSource getSelectedPanel() {
        return (TrackingSource) tabs.getSelectedComponent();
    }

    @Override
    public void setShown(final boolean p_flag) {
        // Before the dialog becomes visible, the current tab's selection is refreshed and both
        // panels are repainted.
        if (p_flag) {
            refreshCurrentTab();
            if (controlObjectView != null) {
                controlObjectView.repaintView();
            }
            if (hotSpotView != null) {
                hotSpotView.repaintView();
            }
        }
        super.setShown(p_flag);
    }

    /**
     * Only the visible tab's panel may enable or disable the primary button; calls from the other
     * panel are ignored.
     */
    public void setPanelEnabled(final TrackingSource p_source, final boolean p_flag) {
        if (p_source == getSelectedPanel()) {
            getPrimaryButton().setEnabled(p_flag);
        }
    }

    @Override
    public void onWindowClose() {
        super.onWindowClose();
    }
}
