/*
 * Panel above the allocation views that shows which allocations are recorded and lets the user
 * change aggregation. It shows a label built from liveness, time, recording settings and a
 * selection string, a link to change the recording, and an aggregation combo backed by the shared
 * aggregation model. It also holds panels for the call tree root, removed nodes, view filters and
 * async tracking, all taken from the view's call tree context. An aggregation change sends a new
 * request and resets the tree unless a session is loading or the view is restoring, and fires a
 * settings-changed notice in every case.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.BorderedLabel;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.LinkButton;
import com.welneria.framework.gui.OptionPanelContainer;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.core.comm.DataSourceType;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings.recording.text.RecordingSettingsText;
import com.zendeno.frontend.ui.tree.AggregationComboBox;
import com.zendeno.frontend.calltree.tracking.AsyncTrackingPanel;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;
import com.zendeno.frontend.calltree.tracking.RemovedNodesPanel;
import com.zendeno.frontend.calltree.tracking.ResetRootPanel;
import com.zendeno.frontend.calltree.tracking.ViewFilterPanel;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationSelectionPanel extends JPanel implements ActionListener
{
    public static final String HEADER_TEXT = "Recorded allocations:";
    /**
     * Set as the component name of the selection label so it can be found by that name.
     */
    public static final String SELECTION_LABEL_NAME = "selectionLabel";
    private AllocationViewBase view;
    private OptionPanelContainer container;
    private BorderedLabel selectionLabel;
    private AggregationComboBox aggregationCombo;
    private ResetRootPanel rootSelector;
    private RemovedNodesPanel removedNodesSelector;
    private ViewFilterPanel filterSelector;
    private AsyncTrackingPanel filterOptions;

    /**
     * For JFR sources only the selection is shown; otherwise the result has the form "<liveness>
     * at <time>, <recording settings>, <selection>".
     */
    public static String buildLabel(LivenessMode liveness, String selection, boolean addTime, FrontendContext frontend)
    {
        StringBuilder result = new StringBuilder();

        boolean isJfr = (frontend.getDataSource().getSourceType() == DataSourceType.JFR);
        if (!isJfr)
        {
            result.append(liveness);
            // The time is added only when asked for, for live data and outside the command line.
            if (addTime && !frontend.getDataSource().isSnapshot() && !FrontendApplication.isCommandLine())
            {
                result.append(" at ").append(frontend.getTimeTracker().getFormattedTime());
            }
            result.append(", ");
            RecordingSettingsText.append(result, frontend.getSessionConf().getAllocationRecordingSettings(), true);
            result.append(", ");
        }

        result.append(selection);
        return result.toString();
    }

    /**
     * The raw selection without the liveness and settings prefix; empty until setSelection is
     * called.
     */
    private String selectedLabel = "";

    public AllocationSelectionPanel(AllocationViewBase view, OptionPanelContainer container)
    {
        this.view = view;
        this.container = container;
        createComponents();
        layoutComponents();
        addListeners();
    }

    public String getSelectionText()
    {
        return selectionLabel.getLabel().getText();
    }

    public ResetRootPanel getRootSelector()
    {
        return rootSelector;
    }

    public RemovedNodesPanel getRemovedNodesSelector()
    {
        return removedNodesSelector;
    }

    public ViewFilterPanel getFilterSelector()
    {
        return filterSelector;
    }

    public boolean trySelect(String text)
    {
        // Returns whether the combo had an entry with that name.
        return aggregationCombo.selectByName(text);
    }

    public void setAggregation(ProfileScope scope)
    {
        aggregationCombo.setSelectedItem(scope);
    }

    public void setAggregationEnabled(boolean enabled)
    {
        aggregationCombo.setEnabled(enabled);
    }

    public void setSelection(String selection, LivenessMode type)
    {
        // The time is included unless the session is a static snapshot.
        selectionLabel.getLabel().setText(buildLabel(type, selection, !((FrontendContext)view.getContext()).getSessionConf().isStaticSnapshot(), (FrontendContext) view.getContext()));
        selectedLabel = selection;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == aggregationCombo)
        {
            // During session loading or state restore only the notice is fired, without a new
            // request.
            if (!FrontendApplication.getInstance().isLoadingSession() && !view.isRestoringState())
            {
                onAggregationChanged();
            }

            view.fireSettingsChanged();
        }
    }

    public String getSelectedLabel()
    {
        return selectedLabel;
    }

    public ProfileScope getAggregation()
    {
        return (ProfileScope) aggregationCombo.getSelectedItem();
    }

    public void reset()
    {
        filterOptions.refresh();
    }

    private void createComponents()
    {
        selectionLabel = new BorderedLabel();
        selectionLabel.setBorder(SizeConstants.FIELD_BORDER);
        selectionLabel.getLabel().setName(SELECTION_LABEL_NAME);

        aggregationCombo = EditorUiUtils.configureCombo(new AggregationComboBox(true, view.getMainFrame().isJfr()));
        aggregationCombo.setModel(view.getSharedState().getAggregationModel());

        CallTreeContext callTreeModel = getCallTreeView();
        rootSelector = new ResetRootPanel((FrontendContext)view.getContext(), callTreeModel.getResetRootAction(), true);
        removedNodesSelector = new RemovedNodesPanel(callTreeModel.getRemoveNodesAction(), true);
        filterSelector = new ViewFilterPanel(callTreeModel, true);
        filterOptions = new AsyncTrackingPanel(view, (FrontendContext) view.getContext());
    }

    /**
     * Uses the view itself when it implements CallTreeContext, else the context from the shared
     * state.
     */
    private CallTreeContext getCallTreeView()
    {
        if (view instanceof CallTreeContext)
        {
            return (CallTreeContext) view;
        }
        return view.getSharedState().getCallTreeContext();
    }

    private void layoutComponents()
    {
        // "wrap" starts a new row after each column group, and "hidemode 3" lets hidden components
        // take no space.
        setLayout(new MigLayout(EditorUiUtils.insets(EditorUiUtils.Side.TOP) + ", wrap, hidemode 3", "[][grow]unrel[][]"));
        add(new JLabel(HEADER_TEXT));
        add(selectionLabel, "growx, h " + SizeConstants.FIELD_HEIGHT);
        add(new LinkButton("Change", view.getActionSet().getChangeRecordingAction()));
        add(new JLabel("Aggregation level:"), "newline");
        add(aggregationCombo, "growx, sgy dropdown");

        // The panel adds itself to the container after the first rows are in place.
        container.add(this);

        add(EditorUiUtils.labelFor(new JLabel("Call tree root:"), rootSelector));
        add(rootSelector, "growx, spanx, h " + SizeConstants.FIELD_HEIGHT);
        add(EditorUiUtils.labelFor(new JLabel("Removed nodes:"), removedNodesSelector));
        add(removedNodesSelector, "growx, spanx, h " + SizeConstants.FIELD_HEIGHT);
        add(EditorUiUtils.labelFor(new JLabel("Call tree view filters:"), filterSelector));
        add(filterSelector, "growx, spanx, h " + SizeConstants.FIELD_HEIGHT);

        filterOptions.addTo(this);
        // The panel starts disabled.
        setEnabled(false);
    }

    private void addListeners()
    {
        aggregationCombo.addActionListener(this);
    }

    private void onAggregationChanged()
    {
        // Shows a wait cursor, asks the view for non-manual data, then resets the tree state.
        view.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        view.requestData(false, false);

        view.resetTreeState();
    }
}
