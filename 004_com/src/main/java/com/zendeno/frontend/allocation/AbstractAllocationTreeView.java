/*
 * Serves as the shared base for allocation call tree views, setting the inherited call tree view
 * to sort by size, report allocation counts and build AllocationNode rows inside an
 * AllocationTreePanel. When listeners are registered it applies the default sort and wires the
 * tree so that a double click on the selected row and the Enter key both call onNodeDoubleClick.
 * That method is empty here and protected, so subclasses can override it. The sort is applied
 * again on reset and when listeners are reattached, and the data request is whatever TreeOptions
 * the subclass returns.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.backend.settings.DataSettings;
import com.zendeno.backend.settings.TreeOptions;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.calltree2.CallTreePanel;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.display.base.ViewDescriptor;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.threadselector.SelectionFilter;
import com.zendeno.frontend.threadselector.ThreadGroup;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.memory.AllocationOptions;
import com.zendeno.core.config.request.parameters.BaseParameter;
import com.zendeno.core.heap2.CallTreeNode2;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public abstract class AbstractAllocationTreeView extends CallTreeView implements AllocationOptions, TreeSelectionListener {

    /**
     * Shared filter built from the all-threads marker; getDefaultSort reports it and applySort
     * passes it to setSortMode.
     */
    public static final SelectionFilter DEFAULT_COLUMN_SORT = new SelectionFilter(ThreadGroup.ALL_THREADS_MARKER);

    public AbstractAllocationTreeView(ViewContext historicMode, ViewDescriptor<MainWindow> registration) {
        super(historicMode, registration);
    }

    public abstract TreeOptions getTreeOptions();

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // The sort is applied before this view adds itself as selection listener, so a selection
        // change caused by sorting does not reach valueChanged.
        applySort();
        final JTree tree = getTreeContainer().getPanel().getTree();
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                    // Acts only when the pointer is over the row that is already selected; a
                    // double click on empty space gives a null path, and one on another row is
                    // ignored.
                    if (path != null && path.equals(tree.getSelectionPath())) {
                        onNodeDoubleClick();
                    }
                }
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    onNodeDoubleClick();
                    // Consuming the key keeps the tree's other key listeners and key bindings from
                    // handling Enter as well.
                    e.consume();
                }
            }
        });
    }

    @Override
    public StatisticsUnit getSortMode() {
        return StatisticsUnit.SIZE;
    }

    @Override
    protected SelectionFilter getDefaultSort() {
        return DEFAULT_COLUMN_SORT;
    }

    protected void applySort() {
        setSortMode(DEFAULT_COLUMN_SORT);
    }

    @Override
    public void resetView() {
        super.resetView();
        applySort();
    }

    @Override
    public boolean isRowFilterable(String columnId) {
        return false;
    }

    @Override
    protected String getMemoryColumnName() {
        return FrontendMessages.getMessage("allocated.memory.column");
    }

    @Override
    protected String getHeaderLabel() {
        // JFR recordings get a different header text from other sessions.
        return getView().isJfrRecording() ? FrontendMessages.getMessage("jfr.allocations.column") : FrontendMessages.getMessage("allocations.column");
    }

    @Override
    public boolean isAllocationView() {
        return true;
    }

    @Override
    public boolean hasAllocationCounts() {
        // Follows isAllocationView, so a subclass that overrides that method changes this answer
        // too.
        return isAllocationView();
    }

    @Override
    public boolean hasInlineCounts() {
        return true;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
    }

    @Override
    public CallTreeNode createNode(CallTreeNode2 ri, ThreadTreeModel model) {
        return new AllocationNode(ri, model);
    }

    protected void onNodeDoubleClick() {
    }

    @Override
    protected CallTreePanel createTreeContainer() {
        return new AllocationTreePanel(this);
    }

    protected boolean allowsCustomSorting() {
        return false;
    }

    @Override
    public void reattachListeners() {
        super.reattachListeners();
        // Removing this listener around applySort keeps re-sorting from reaching valueChanged, and
        // removing before adding avoids a second registration.
        getTreeContainer().getPanel().getTree().removeTreeSelectionListener(this);
        applySort();
        getTreeContainer().getPanel().getTree().addTreeSelectionListener(this);
    }

    /**
     * Copies the data source's value filter and the advanced tree settings into the given
     * parameter and returns that same object, so a parameter can be wrapped inline as it is sent.
     */
    protected <T extends BaseParameter> T configureSettings(T parameter) {
        parameter.setFilter(getDataSource().getValueFilter());
        parameter.setOptions(getTreeAdvancedSettings());
        return parameter;
    }

    @Override
    protected boolean supportsTreeMapChildren() {
        return true;
    }

    @Override
    public DataSettings createDataRequest() {
        return getTreeOptions();
    }
}
