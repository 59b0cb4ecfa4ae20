/*
 * Header panel above the allocation views. It shows what was recorded and selected, with a change
 * link, plus an aggregation level combo and selectors for the call tree root, removed nodes and
 * view filters. The constructor creates, lays out and wires the components in that order. The
 * controller supplies the main window, the aggregation level model, the actions and the call tree
 * context. A level change is passed to the controller, after a wait cursor and progress are shown
 * unless in test mode or while updates are deferred.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.GuiUtils.InsetSide;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.LinkedLabel;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.config.heap.AggregationLevel;
import com.zendeno.core.config.heap.LivenessType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.AggregationLevelComboBox;
import com.zendeno.frontend.format.text.session.SessionInfoFormatter;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.FilterSelector;
import com.zendeno.frontend.calltree2.RemovedNodesPanel;
import com.zendeno.frontend.calltree2.ResetRootPanel;
import com.zendeno.frontend.views.toolbar.calltree.SelectionPresenter;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import static com.welneria.framework.gui.GuiUtils.bindEnabledAndVisible;
import static com.welneria.framework.gui.GuiUtils.styleTextField;
import static com.welneria.framework.gui.GuiUtils.withSmallFont;
import static com.zendeno.frontend.FrontendMessages.formatMessage;
import static com.zendeno.frontend.FrontendMessages.getMessage;

public class AllocationSelectionPanel extends JPanel implements ActionListener {

    /**
     * Looked up through getMessage once, when the class is initialized, and used as the label of
     * the first row.
     */
    public static final String RECORDED_ALLOCATIONS_LABEL = getMessage("recorded.allocations.label");
    public static final String SELECTION_LABEL_NAME = "selectionLabel";

    private TreeViewPanel controller;
    private ComponentGroup container;
    private LinkedLabel selectionField;
    private AggregationLevelComboBox levelCombo;

    private ResetRootPanel rootSelector;
    private RemovedNodesPanel removedNodesSelector;
    private FilterSelector filterSelector;
    private SelectionPresenter presenter;

    /**
     * For JFR sessions the text is just the class name. Otherwise it is the liveness, an optional
     * time suffix, a comma, the allocation settings and another comma, then the class name. The
     * time suffix uses the current time and appears only with markDefault in a live session
     * outside offline mode. For example, a snapshot always gets liveness, comma, settings, comma,
     * class name, with no time.
     */
    public static String buildLabelText(LivenessType liveness, String className, boolean markDefault, MainWindow frontendApp) {
        StringBuilder builder = new StringBuilder();
        boolean isJfrSession = frontendApp.getSessionInfo().getFormat() == SnapshotFormat.JFR;

        if (!isJfrSession) {
            builder.append(liveness);
            if (markDefault &&
                !frontendApp.getSessionInfo().isSnapshot() &&
                !FrontendApplication.isOfflineMode()) {
                builder.append(" ").append(formatMessage("at.0.time.label", new Object[]{frontendApp.getTimeInfo().getCurrentTime()}));
            }

            builder.append(", ");
            SessionInfoFormatter.append(builder, frontendApp.getSessionConf().getAllocationSettings());
            builder.append(", ");
        }

        builder.append(className);
        return builder.toString();
    }

    /**
     * Last class name passed to setSelection, kept apart from the label text, which also carries
     * liveness and settings.
     */
    private String selectedName = "";

    public AllocationSelectionPanel(TreeViewPanel profilerController, ComponentGroup container) {
        this.controller = profilerController;
        this.container = container;

        createComponents();
        layoutComponents();
        registerListeners();
    }

    public String getSelectionText() {
        return selectionField.getLabel().getText();
    }

    public ResetRootPanel getRootSelector() {
        return rootSelector;
    }

    public RemovedNodesPanel getRemovedNodesSelector() {
        return removedNodesSelector;
    }

    public FilterSelector getFilterSelector() {
        return filterSelector;
    }

    public boolean selectByName(String name) {
        return levelCombo.selectItemByName(name);
    }

    public void setAggregationLevel(AggregationLevel level) {
        levelCombo.setSelectedItem(level);
    }

    /**
     * Only the aggregation level combo is switched; the root, removal and filter selectors keep
     * their state.
     */
    public void setControlsEnabled(boolean enabled) {
        levelCombo.setEnabled(enabled);
    }

    public void setSelection(String className, LivenessType liveness) {
        // markDefault is the inverse of the auto-update setting, so the time suffix can appear
        // only when allocation views do not update automatically.
        selectionField.getLabel().setText(buildLabelText(liveness, className, !((MainWindow) controller.getMainWindow()).getSessionConf().isAutoUpdateAllocationViews(),
                                                   ((MainWindow) controller.getMainWindow())));
        selectedName = className;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == levelCombo) {
            // In test mode or while updates are deferred, the cursor and progress are left alone,
            // but the controller is still told about the level change.
            if (!FrontendApplication.getInstance().isTestMode() && !controller.isUpdateDeferred()) {
                showWaitCursor();
            }
            controller.onAggregationLevelChanged();
        }
    }

    public String getSelectedName() {
        return selectedName;
    }

    public AggregationLevel getAggregationLevel() {
        return (AggregationLevel) levelCombo.getSelectedItem();
    }

    public void refreshPresenter() {
        presenter.refresh();
    }

    private void createComponents() {
        selectionField = new LinkedLabel();
        selectionField.getLabel().setName(SELECTION_LABEL_NAME);
        // The combo is built from the view component's level options, then its model is replaced
        // with the view state's aggregation level model, which holds the selected level.
        levelCombo = styleTextField(new AggregationLevelComboBox(true, controller.getViewComponent().getLevelOptions()));
        levelCombo.setModel(controller.getViewState().getAggregationLevelModel());

        CallTreeContext dataSource = resolveDataSource();
        rootSelector = new ResetRootPanel((MainWindow)controller.getMainWindow(), dataSource.getButtonFactory(), true);
        removedNodesSelector = new RemovedNodesPanel(dataSource.getRemovalFactory(), true);
        filterSelector = new FilterSelector(dataSource, true);
        presenter = new SelectionPresenter(controller, (MainWindow)controller.getMainWindow());
    }

    /**
     * Uses the controller itself when it is a call tree context, otherwise the context held by its
     * view state.
     */
    private CallTreeContext resolveDataSource() {
        if (controller instanceof CallTreeContext) {
            return (CallTreeContext) controller;
        }
        return controller.getViewState().getCallTreeContext();
    }

    private void layoutComponents()
    {
        setLayout(new MigLayout(withSmallFont(InsetSide.TOP) + ", wrap, hidemode 3", "[][grow]"));

        add(new JLabel(RECORDED_ALLOCATIONS_LABEL));
        add(selectionField, "growx, h " + UiConstants.comboBoxHeight);
        selectionField.setLinkButton(new HyperlinkButton(getMessage("change.link.label"), controller.getActions().getChangeAction()));

        add(new JLabel(getMessage("aggregation.level.label")), "newline");
        add(levelCombo, "growx, split, sgy dropdown");
        // The panel adds itself to the component group midway through layout; rows added after
        // this still belong to this panel.
        container.add(this);

        // bindEnabledAndVisible ties each row label to its selector. With hidemode 3, components
        // that are not visible take no space, so hidden rows collapse.
        add(bindEnabledAndVisible(new JLabel(getMessage("call.tree.root.label")), rootSelector), "newline");
        add(rootSelector, "growx, h " + UiConstants.comboBoxHeight);

        add(bindEnabledAndVisible(new JLabel(getMessage("removed.nodes.label")), removedNodesSelector), "newline");
        add(removedNodesSelector, "growx, h " + UiConstants.comboBoxHeight);

        add(bindEnabledAndVisible(new JLabel(getMessage("call.tree.view.filters.label")), filterSelector), "newline");
        add(filterSelector, "growx, h " + UiConstants.comboBoxHeight);
        presenter.bind(this);

        // Swing does not pass a panel's enabled flag on to its children; the level combo is
        // toggled separately through setControlsEnabled.
        setEnabled(false);
    }

    private void registerListeners() {
        levelCombo.addActionListener(this);
    }

    private void showWaitCursor() {
        // The wait cursor goes on the view component, the controller is marked invalid with both
        // flags false, and progress is shown, all before onAggregationLevelChanged runs.
        controller.getViewComponent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        controller.setValid(false, false);

        controller.showProgress();
    }

}
