/*
 * A class list that receives its classes from AllObjectsView, one dump at a time. setObjects
 * pushes the newest dump and the optional older comparison dump into both the tree model and the
 * flat model, and then refreshes them. Whether a comparison is present sets filtered, which turns
 * on expandable rows and the owner column. Tree refreshes go through the frame's update scheduler
 * and run only while the view is showing.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.source.commands.CallTreeEvent;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.table.TablePopupMenu;
import com.zendeno.frontend.model.settings.ObjectViewSettings;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ClassListView extends AbstractObjectListView implements ViewListener
{
    /**
     * Both getAllObjects and getFilteredObjects return this same collection. setObjects replaces
     * it with whatever collection it is passed.
     */
    private Collection<ClassInfo> objects = new HashSet<ClassInfo>();
    private boolean filtered;
    private final AllObjectsView allObjectsView;

    public ClassListView(AllObjectsView view)
    {
        this(view, TopLevelViewType.ALL_OBJECTS);
    }

    protected ClassListView(AllObjectsView view, TopLevelViewType viewType)
    {
        super(view.createColorFilter());

        allObjectsView = view;
        configure(viewType, false);
    }

    /**
     * The first argument becomes the shown set. A null second argument means there is nothing to
     * compare with: the models get selectionEmpty set to true and filtered becomes false.
     */
    public void setObjects(Collection<ClassInfo> objects, List<ClassInfo> right)
    {
        this.objects = objects;

        boolean selectionEmpty = right == null;
        getTreeModel2().updateObjects(selectionEmpty, right, null);
        reloadTree();

        ((ObjectTableModel) getTableModel()).updateObjects(selectionEmpty, right, null);
        reloadTable();

        boolean newFiltered = !selectionEmpty;
        // Columns are rebuilt only when filtered actually changes, so repeated calls with the same
        // kind of input skip updateColumns.
        if (newFiltered != filtered)
        {
            filtered = newFiltered;
            updateColumns();
        }

        refreshTable2();
    }

    @Override
    public void onShow()
    {
        super.onShow();
        setControlsEnabled(true);
    }

    @Override
    protected void buildXmlTree()
    {
        if (isShowing())
            ((FrontendFrame) getMainFrame()).getUpdateScheduler().schedule(this);
    }

    /**
     * Left empty: rows are rebuilt through setObjects instead.
     */
    @Override
    protected void reloadRows()
    {
    }

    @Override
    public boolean hasExpandableRows()
    {
        // ObjectTableModel checks this to decide whether to add the owner column.
        return filtered;
    }

    @Override
    public boolean isSingleObject()
    {
        return false;
    }

    @Override
    protected Collection<ClassInfo> getAllObjects()
    {
        return objects;
    }

    @Override
    protected Collection<ClassInfo> getFilteredObjects()
    {
        return objects;
    }

    @Override
    public ViewPanel.ViewModelSource<ObjectViewSettings> getSettingsSource()
    {
        return () -> new ObjectViewSettings((FrontendFrame) getMainFrame());
    }

    /**
     * Flat model: ownerTree false. createFlatModel uses it.
     */
    protected ObjectTableModel createAggregationPanel()
    {
        return new TreeHistogramView(this, false);
    }

    /**
     * Tree model: ownerTree true, grouped by package. createTreeModel uses it.
     */
    protected ObjectTableModel isTreeView()
    {
        return new TreeHistogramView(this, true);
    }

    @Override
    protected TablePopupMenu createToolbarBuilder()
    {
        return new ViewMenuBase(this);
    }

    @Override
    protected LivenessMode getLivenessMode()
    {
        // No liveness mode applies to all-objects dumps.
        return null;
    }

    @Override
    public boolean accepts(CallTreeEvent.Kind kind)
    {
        return !kind.isExcluded();
    }

    @Override
    protected boolean isUndockable()
    {
        return true;
    }

    @Override
    protected ViewPanel getParentView()
    {
        return allObjectsView;
    }

    @Override
    protected ResultTableModel createTreeModel()
    {
        return isTreeView();
    }

    @Override
    protected ResultTableModel createFlatModel()
    {
        return createAggregationPanel();
    }
}
