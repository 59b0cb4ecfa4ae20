/*
 * Shows one MBean snapshot as a browsable tree whose values come from stored snapshot data rather
 * than live requests. The panel is built either from an existing snapshot entry or by requesting a
 * new snapshot. In the second case a wait card shows until the reply arrives, and then
 * onSnapshotReceived fills the entry, registers the panel with the session's main panel and loads
 * the tree. Selecting an object node pushes that MBean's stored data into the card panel, and the
 * tab title comes from the snapshot's time and name.
 */
package com.zendeno.frontend.k.mbeannode;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.InputDialogBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.tree.RemovalSelectionStrategy;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.mbean.MBeanSnapshotHolder;
import com.zendeno.core.source.mbean.MBeanSnapshotRequest;
import com.zendeno.core.source.mbean.MBeanSnapshotResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.ExportTab;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.sections.common.objecttree.TreeDataStore;
import com.zendeno.frontend.k.e.editactions.EditAction;
import com.zendeno.frontend.k.e.editactions.RemoveSnapshotAction;
import com.zendeno.frontend.k.e.editactions.TakeMBeanSnapshotAction;
import com.zendeno.frontend.k.e.mbeanview.MBeanCardPanel;
import com.zendeno.frontend.views.mbean.nodes.MBeanObjectNode;
import com.zendeno.frontend.stacktrace.TimeFormat;
import com.zendeno.frontend.statistics.ProbeNoticePanel;
import com.zendeno.mbean.model.MBeanMessages;

import java.util.List;
import java.util.regex.Matcher;

import javax.swing.tree.TreePath;

public class MBeanSnapshotPanel extends MBeanBrowserBase implements SnapshotSource
{
    /**
     * Card key of the progress notice shown while a requested snapshot is pending.
     */
    private static final String WAIT_KEY = "wait";

    /**
     * Null until a requested snapshot arrives; isDataAvailable, getTabTitle and onActivated test
     * it to tell the pending state from a loaded one.
     */
    private MBeanSnapshotResult.SnapshotEntry snapshotResult;
    /**
     * Taken from the entry either when the snapshot arrives or on first activation, in both cases
     * before the tree is loaded.
     */
    private MBeanSnapshotHolder snapshotData;

    private EditAction sortAction;
    private RemoveSnapshotAction filterAction;
    private ProbeNoticePanel<FrontendFrame> progress;
    private TimelineMarker pathFilter;

    public MBeanSnapshotPanel(BaseView frame, TakeMBeanSnapshotAction action,
            MBeanSnapshotResult.SnapshotEntry snapshotResult)
    {
        // Opens an existing snapshot entry; its data is fetched only when the view is activated.
        super(frame, action, BaseView.DISABLED_POLICY, false);
        this.snapshotResult = snapshotResult;
    }
    
    public MBeanSnapshotPanel(BaseView mainFrame, TakeMBeanSnapshotAction action,
            Matcher[] matchers, List<TreePath> paths, TreePath selection, TimelineMarker pathFilter)
    {
        super(mainFrame, action, BaseView.DISABLED_POLICY, false);
        this.pathFilter = pathFilter;

        // The wait card is shown first. The snapshot request is then sent with the given matchers,
        // and its reply carries the saved tree paths and selection to onSnapshotReceived.
        showCard(WAIT_KEY);

        ((FrontendFrame) getContainer()).getProfileSource().execute(
            CommandType.MBEAN_SNAPSHOT, new MBeanSnapshotRequest(true, matchers),
            MBeanSnapshotResult.class, result -> onSnapshotReceived(result, paths, selection));
    }

    @Override
    public MBeanSnapshotResult.SnapshotEntry getSnapshot()
    {
        return snapshotResult;
    }

    @Override
    protected void initActions()
    {
        super.initActions();

        sortAction = new EditAction(this);
        filterAction = new RemoveSnapshotAction(this);
    }

    @Override
    protected void initProgress()
    {
        super.initProgress();
        progress = new ProbeNoticePanel<>(this,
            MBeanMessages.getMessage("creating.mbean.snapshot"));
    }

    @Override
    protected void showProgress()
    {
        super.showProgress();
        attachNotice(progress, WAIT_KEY);
    }

    @Override
    public void configureDisplay(MenuBuilder builder)
    {
        super.configureDisplay(builder);
        builder.addAction(sortAction, MenuBuilder.BASE_ORDER);
        builder.addAction(filterAction, MenuBuilder.BASE_ORDER);
    }

    @Override
    public void configureLayout(ToolBarBuilder builder)
    {
        super.configureLayout(builder);
        builder.addAction(sortAction, ToolBarBuilder.DEFAULT_POSITION);
        builder.addAction(filterAction, ToolBarBuilder.DEFAULT_POSITION);
    }

    private void onSnapshotReceived(MBeanSnapshotResult result,
            List<TreePath> paths, TreePath selection)
    {
        // Only the first entry of the result is used.
        snapshotResult = (MBeanSnapshotResult.SnapshotEntry) result.getEntries().getFirst();
        snapshotData = snapshotResult.getData();
        FrontendFrame mainFrame = (FrontendFrame) getContainer();
        // The fields are set in the callback itself, but the card switch, registration, telemetry,
        // loading and selection restore run on the event dispatch thread in this order. That order
        // ensures the tree exists before the saved paths and selection are restored and the
        // snapshot action is enabled.
        EdtRunner.runOnEdt(() -> {
            showCard("enabled");
            registerSnapshot();
            mainFrame.sendMBeanTelemetries();
            onActivated();
            restoreSelection(paths, selection);
            getAction().setEnabled(true);
        });
    }

    private void registerSnapshot()
    {
        ((FrontendFrame) getContainer()).getSessionPanel().getMainPanel().register(this);
    }

    @Override
    protected void onActivated()
    {
        if (snapshotResult != null) {
            // Entries passed to the first constructor get their data here, on first activation.
            if (snapshotData == null) {
                snapshotData = snapshotResult.getData();
            }
            loadNodes(snapshotData.getListResult());
        }
    }

    @Override
    public boolean isDraggable()
    {
        return false;
    }

    @Override
    protected void onSelected()
    {
        MBeanObjectNode node = getSelectedNode();
        if (node != null) {
            // Selecting a node shows the stored data for its object name; no request goes to the
            // session.
            getDataStore().propagateSnapshot(snapshotData.getDataFor(node.getObjectName()));
        }
    }

    @Override
    public String getTabTitle()
    {
        if (snapshotResult == null) {
            return MBeanMessages.getMessage("in.progress.label");
        } else {
            return formatSnapshotTitle(snapshotResult, (FrontendFrame) getContainer());
        }
    }

    public static String formatSnapshotTitle(MBeanSnapshotResult.SnapshotEntry snapshotEntry,
            FrontendFrame mainFrame)
    {
        StringBuilder builder = new StringBuilder();
        // The time is shown relative to the profile source's start time and formatted with the
        // microsecond unit.
        long startTime = mainFrame.getProfileSource().getStartTime();
        builder.append(FrontendMessages.getMessage("at.0.time.label", new Object[] { TimeFormat.format(
            snapshotEntry.getTime() - startTime, true, TimeFormat.Unit.MICROSECONDS) }));
        
        String label = snapshotEntry.getName();
        // A blank name adds nothing; a name such as "after load" is appended as " [after load]".
        if (!label.isBlank()) {
            builder.append(" [").append(label).append("]");
        }
        return builder.toString();
    }

    @Override
    protected boolean isDataAvailable()
    {
        return snapshotResult != null;
    }

    @Override
    public RemovalSelectionStrategy getRemovalSelectionStrategy()
    {
        return RemovalSelectionStrategy.PREVIOUS_SIBLING;
    }

    @Override
    protected MBeanCardPanel createDataStore()
    {
        return new MBeanCardPanel(this) {
            @Override
            protected boolean showTabs()
            {
                return false;
            }
        };
    }

    public void editLabel()
    {
        // A snapshot entry must already be loaded. A cancelled dialog gives null and unchanged
        // text is ignored; otherwise the new name is stored on the entry and the panel is
        // registered with the main panel again.
        String oldLabel = snapshotResult.getName();

        String newLabel = new InputDialogBuilder(getOwnerWindow()).title(
            CommonViewsMessages.getString("edit.label.title")).header(
            MBeanMessages.getMessage("edit.label.header")).initialValue(
            oldLabel).show();

        if (newLabel != null && ! newLabel.equals(oldLabel)) {
            snapshotResult.setName(newLabel);
            registerSnapshot();
        }
    }
    
    public void attachFilter()
    {
        // Removes this panel's node from the ExportTab view, then removes the path filter marker
        // through the session panel.
        SessionPanel sessionPanel = ((FrontendFrame) getContainer()).getSessionPanel();
        sessionPanel.findView(ExportTab.class).removeNode(this);
        sessionPanel.removeEvent(pathFilter, sessionPanel);
    }
    
    @Override
    protected TreeDataStore findRootView()
    {
        return createDataStore();
    }
}
