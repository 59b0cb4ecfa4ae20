/*
 * Base context for allocation tree views. It wires a double-click or Enter on the tree to
 * onNodeActivated, reports statistics as sizes, and declares object, allocation and GC tracking
 * all enabled for RecordingFlags checks. Nodes are built as AllocationTreeNode and the controller
 * as AllocationTreeController. Subclasses supply getAllocationSession, which also serves as the
 * view settings, and may override onNodeActivated and valueChanged to react to activation and
 * selection. applyConfig copies the group-by and sort order into a request before it is sent.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreePanel;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.allocation2.RecordingFlags;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.sections.ProfilingSection;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.core.alloctree.AbstractAllocTreeRequest;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.view.settings.DiffViewSettings;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public abstract class AbstractAllocationTreeView
        extends CallTreeContext
        implements RecordingFlags, TreeSelectionListener {
    public AbstractAllocationTreeView(ProfilingSection section,
                                      DetailColumn<FrontendContext> copyMapping) {
        super(section, copyMapping);
    }

    public abstract DiffViewSettings getAllocationSession();

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // Column settings are applied once the inherited listeners are bound and again on every
        // resetView, so a reset keeps the current thread selection.
        applyColumnSettings();

        JTree tree = getTreeContainer().getTreeWrapper().getTree();
        // Selection events reach this object's valueChanged, which does nothing unless a subclass
        // overrides it.
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A double-click activates only when the path under the cursor equals the current
                // selection path. A click outside any row gives a null path and is ignored.
                if (e.getClickCount() == 2) {
                    TreePath selected = tree.getPathForLocation(e.getX(), e.getY());
                    if (selected != null && selected.equals(tree.getSelectionPath())) {
                        onNodeActivated();
                    }
                }
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    onNodeActivated();
                    // Consuming the event keeps Enter from also triggering the tree's own key
                    // handling.
                    e.consume();
                }
            }
        });
    }

    @Override
    public StatisticsUnit getStatisticsUnit() {
        return StatisticsUnit.SIZE;
    }

    @Override
    protected ThreadSelection getThreadSelection() {
        return threadSelection;
    }

    protected void applyColumnSettings() {
        applyThreadSelection(threadSelection);
    }

    @Override
    public void resetView() {
        super.resetView();
        applyColumnSettings();
    }

    @Override
    public boolean supportsSearch(String searchText) {
        return false;
    }

    @Override
    protected String getMemoryColumnTitle() {
        return FrontendMessages.getMessage("allocated.memory.column");
    }

    @Override
    protected String getColumnTitle() {
        return getTreeModel().isJfr() ?
                FrontendMessages.getMessage("jfr.allocations.column") :
                FrontendMessages.getMessage("allocations.column");
    }

    @Override
    public boolean isObjectTrackingEnabled() {
        return true;
    }

    @Override
    public boolean isAllocationTrackingEnabled() {
        // Allocation tracking follows object tracking, so a subclass that overrides
        // isObjectTrackingEnabled changes both answers.
        return isObjectTrackingEnabled();
    }

    @Override
    public boolean isGcTrackingEnabled() {
        return true;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // override this method to listen for tree selections
    }

    @Override
    public CallTreeNode createTreeNode(CallTreeNode2 tn, ThreadTreeModel model) {
        return new AllocationTreeNode(tn, model);
    }

    protected void onNodeActivated() {
        // nothing by default
    }

    @Override
    protected ThreadTreePanel createController() {
        return new AllocationTreeController(this);
    }

    protected boolean supportsClassFilter() {
        return false;
    }

    /**
     * The method is generic so callers keep the concrete request type. The same request object is
     * changed in place and returned.
     */
    protected <T extends AbstractAllocTreeRequest> T applyConfig(T request) {
        request.setGroupBy(getRequestSettings().getGroupBy());
        request.setSortOrder(getSortOrder());
        return request;
    }

    @Override
    protected boolean isNodeSelectable() {
        return true;
    }

    @Override
    public ScaledViewSettings getViewSettings() {
        // The view settings and the allocation session are one object, so anything reading the
        // context's view settings sees the subclass's session.
        return getAllocationSession();
    }
}
