/*
 * Panel above a CPU call tree that shows the selected thread, its status, the aggregation level,
 * view filters, the call tree root and removed nodes. The constructor stores the frontend and view
 * model, then normally runs initialize, which creates components, lays them out and calls
 * afterInit. update pushes a complete state into every component and keeps it for the getters,
 * while setThreads refreshes only the root selector. Subclasses reshape the panel through the
 * protected hooks for initialization, root selector, row layout, status row and borders.
 */
package com.zendeno.frontend.cpu.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.cpu.common.calltree2.CallTreeRootCombo;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.RemovalDisplayPanel;
import com.zendeno.frontend.calltree2.ViewFilterDisplay;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.d.display.AggregationLevelRenderer;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

public class ThreadSelectionPanel extends JPanel {
    public static final String THREAD_SELECTION = "threadSelection";
    public static final String THREAD_STATUS = "threadStatus";

    private JLabel threadLabel;
    private ThreadNameLabel statusPanel;

    private JLabel levelLabel;

    private CallTreeRootCombo rootCombo;
    private RemovalDisplayPanel removedNodesCombo;

    private ViewFilterDisplay filterCombo;

    private Object threadObject;
    private CallTreeScope threadInfo;

    private List<ObjectLocation> threads;
    private RemovalPlan callTreeRoot;
    private AggregationLevel selectedNode;

    private FrontendContext frame;
    private CallTreeView sessionModel;

    public ThreadSelectionPanel(FrontendContext frame, CallTreeView sessionModel) {
        this.frame = frame;
        this.sessionModel = sessionModel;

        // These overridable calls run inside the constructor, before a subclass's own fields are
        // initialized; a subclass returning false must call initialize itself before update or
        // setThreads, which use the components.
        if (shouldInitialize()) {
            initialize();
        }
    }

    protected boolean shouldInitialize() {
        return true;
    }

    protected void initialize() {
        // Components must exist before buildLayout adds them.
        createComponents();
        buildLayout();
        afterInit();
    }

    public Object getThreadObject() {
        return threadObject;
    }

    public CallTreeScope getThreadInfo() {
        return threadInfo;
    }

    public AggregationLevel getSelectedNode() {
        return selectedNode;
    }

    public List<ObjectLocation> getThreads() {
        return threads;
    }

    public RemovalPlan getCallTreeRoot() {
        return callTreeRoot;
    }

    public void update(AggregationLevel aggregationLevel, Object threadObject, CallTreeScope threadInfo, List<ObjectLocation> threads, RemovalPlan callTreeRoot,
            String filterText, ThresholdSettings thresholds, boolean unavailable) {
        selectedNode = aggregationLevel;
        this.threadObject = threadObject;
        this.threadInfo = threadInfo;
        this.callTreeRoot = callTreeRoot;

        // aggregationLevel must not be null; its display name and icon are read directly.
        levelLabel.setText(aggregationLevel.getDisplayName());
        levelLabel.setIcon(AggregationLevelRenderer.getCachedLevelIcon(aggregationLevel));

        // With a null thread object the label keeps its previous text and icon but is hidden.
        if (threadObject != null) {
            threadLabel.setIcon(ThreadCellRenderer.getIcon(threadObject));
            threadLabel.setText(ThreadCellRenderer.getLabel(threadObject));
        }

        threadLabel.setVisible(threadObject != null);

        // Options are set first because only setThreadInfo re-renders the status.
        statusPanel.setRenderOptions(thresholds, unavailable);
        statusPanel.setThreadInfo(threadInfo);
        statusPanel.setVisible(threadInfo != null);

        // Runs after selectedNode is assigned, since the root selector is updated with it.
        setThreads(threads);

        removedNodesCombo.update(callTreeRoot, aggregationLevel);
        filterCombo.setFilterText(filterText);

        // The border variant depends on whether the renderer finds an icon for the thread object,
        // which may be null here.
        updateBorder(ThreadCellRenderer.getIcon(threadObject) != null);
    }

    public void setThreads(List<ObjectLocation> threads) {
        this.threads = threads;
        // Called alone, this reuses the level from the last update; before any update it is null.
        rootCombo.update(threads, selectedNode);
    }

    protected void createComponents() {
        threadLabel = new JLabel();
        statusPanel = new ThreadNameLabel();

        levelLabel = new JLabel();

        rootCombo = createRootCombo();

        removedNodesCombo = new RemovalDisplayPanel(sessionModel.getRemovalDisplay(), false);

        filterCombo = new ViewFilterDisplay(sessionModel, false);

        // Starts with the non-thread-specific border until the first update.
        updateBorder(false);
    }

    protected CallTreeRootCombo createRootCombo() {
        return new CallTreeRootCombo(frame, sessionModel.getSiteFilter(), false);
    }

    public JComponent getStatusPanel() {
        return statusPanel;
    }

    protected FrontendContext getFrontend() {
        return frame;
    }

    private void updateBorder(boolean threadSpecific) {
        applyBorder(ThemeColors.getBorder(threadSpecific ? 0 : 1));
    }

    protected void applyBorder(CompoundBorder border) {
        threadLabel.setBorder(border);
        levelLabel.setBorder(border);
    }

    protected void buildLayout() {
        // hidemode 3 makes hidden components take no space, so hiding the thread or status row
        // closes its gap; plain wrap breaks rows after the two declared columns.
        setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP) + ", wrap, hidemode 3", "[][grow]"));

        addComponents();
        afterLayout();
    }

    protected CallTreeView getSessionModel() {
        return sessionModel;
    }

    protected boolean isSplitRows() {
        return true;
    }

    protected void addComponents() {
        // The status row, when present, comes first.
        if (hasStatusRow()) {
            addRow(statusPanel, FrontendMessages.getMessage("thread.status.label"), false);
        }

        addRow(threadLabel, FrontendMessages.getMessage("thread.selection.label"), true);
        addLabelRow(levelLabel, FrontendMessages.getMessage("aggregation.level.label"));
        // Each label starts a new row in the first column and its selector spans the rest at the
        // theme row height.
        add(SwingUtils.bindState(new JLabel(CpuMessages.getString("view.filters.label")), filterCombo), "newline");
        add(filterCombo, "growx, spanx, h " + ThemeColors.ROW_HEIGHT);
        add(SwingUtils.bindState(new JLabel(FrontendMessages.getMessage("call.tree.root.label")), rootCombo), "newline");
        add(rootCombo, "growx, spanx, h " + ThemeColors.ROW_HEIGHT);
        add(SwingUtils.bindState(new JLabel(FrontendMessages.getMessage("removed.nodes.label")), removedNodesCombo), "newline");
        add(removedNodesCombo, "growx, spanx, h " + ThemeColors.ROW_HEIGHT);
    }

    protected boolean hasStatusRow() {
        return true;
    }

    protected void addRow(JComponent component, String label, boolean grow) {
        if (isSplitRows()) {
            // Split mode puts the label and component in one cell spanning both columns with a top
            // gap of 8; grow lets it fill the width.
            add(SwingLafUtils.labeled(component, label), "gaptop 8, split, spanx" + (grow ? ",growx" : ""));
        } else {
            // Otherwise the label fills the first column and the component the second, and the
            // layout's wrap moves on to the next row.
            add(SwingUtils.bindState(new JLabel(label), component));
            add(component, "growx, h " + ThemeColors.ROW_HEIGHT);
        }
    }

    protected void addLabelRow(JLabel label, String labelText) {
        // Label rows never grow horizontally.
        addRow(label, labelText, false);
    }

    protected void afterLayout() {
    }

    protected void afterInit() {
    }
}
