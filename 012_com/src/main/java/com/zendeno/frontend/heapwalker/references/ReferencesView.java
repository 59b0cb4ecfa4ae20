/*
 * Abstract base for heap-walker reference views. It holds the DepthRecord array for the current
 * objects and turns it into a ReferenceList data model and a DirectionCommand request. Both are
 * built from the same filtered array and the same resolved cumulated flag, so the model and the
 * request agree. Subclasses choose the reference kind, whether the view is cumulated and what
 * loadReferences shows. Menus and export add the parent view's summary rows and selection section.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.comm.message.DirectionCommand;
import com.zendeno.core.comm.message.ReferenceType;
import com.zendeno.core.comm.messages.EntryListMessage2;
import com.zendeno.core.model.DepthRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.heapwalker.ComponentBase;
import com.zendeno.frontend.heapwalker.HeapWalkerController;
import com.zendeno.frontend.heapwalker.classes.ObjectViewListener;
import com.zendeno.frontend.heapwalker.classes.ReferencesTab;
import com.zendeno.frontend.panel.ReferenceList;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.view.HeapWalkerView;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class ReferencesView extends ObjectViewListener
{
    private DepthRecord[] objects;
    private ReferencesTab parent;

    public ReferencesView(ReferencesTab parent, HeapWalkerView profileView)
    {
        super(parent, profileView);
        this.parent = parent;
    }

    public boolean setObjects(DepthRecord[] objects)
    {
        this.objects = objects;
        // The array is always stored. The result is true only if it is non-null, its sizes sum
        // above zero, and, when cumulated, at least one record is included. The null check must
        // come first because the two helpers iterate the array. Example: sizes 0 and 0 give false.
        return this.objects != null && getTotalSize() > 0 && (!isCumulated() || !isAllExcluded());
    }

    public long getTotalSize()
    {
        long total = 0;
        for (DepthRecord record : objects) total += record.getSize();
        return total;
    }

    public boolean isAllExcluded()
    {
        for (DepthRecord record : objects)
        {
            // An empty array has no included record, so it counts as all excluded.
            if (record.isIncluded()) return false;
        }

        return true;
    }

    public DepthRecord[] getObjects()
    {
        return objects;
    }

    public abstract void loadReferences();

    protected abstract ReferenceType getReferenceKind();

    public abstract boolean isCumulated();

    protected Object[] newSelectionArray(int size)
    {
        return new DepthRecord[size];
    }

    protected ReferencesTableModel createTableModel()
    {
        return new ReferencesTableModel(this);
    }

    public ConfigNode getProfilerSettings()
    {

        return ((FrontendFrame) getFrame()).getSession().getSettingsModel();
    }

    protected boolean isColumnVisible()
    {
        return true;
    }

    protected String getTitle()
    {
        return "References";
    }

    protected SortableTableModel getTableModel()
    {
        return createTableModel();
    }

    protected HeapWalkerController getProfileData()
    {
        return getParentView().getContainer().getController();
    }

    public synchronized void showReferences(EntryListMessage2 f)
    {
        getParentView().resetView();
        // The parent view is reset even when f is null, in which case no new rows are set.
        if (f != null) ((ReferencesTableModel) getRowModel()).setRows(f.getItems());
    }

    protected void addMenuItems(List items)
    {
        getParentView().addSummaryRows(items);
        super.addMenuItems(items);
    }

    protected synchronized boolean exportToFile(PrintWriter writer, File file)
    {
        super.exportToFile(writer, file);
        getParentView().writeSelectionSection(writer, file);
        return true;
    }

    protected int getSnapshotId()
    {
        return getParentView().getContainer().getController().getCurrentSet().getId();
    }

    public ComponentBase createDataModel(Boolean cumulated)
    {
        return new ReferenceList(getReferenceKind(), getFilteredObjects(cumulated), resolveCumulated(cumulated));
    }

    public DirectionCommand createRequest(Boolean cumulated)
    {
        return new DirectionCommand(getSnapshotId(), getReferenceKind(), Arrays.asList(getFilteredObjects(cumulated)), resolveCumulated(cumulated));
    }

    private DepthRecord[] getFilteredObjects(Boolean cumulated)
    {
        boolean isCumulated = resolveCumulated(cumulated);
        // The list is copied so that removing records leaves the stored objects array unchanged.
        List<DepthRecord> filteredObjects = new ArrayList<DepthRecord>(Arrays.asList(objects));

        // in cumulated mode only the included records are kept
        if (isCumulated)
        {
            Iterator<DepthRecord> it = filteredObjects.iterator();
            while (it.hasNext())
            {
                DepthRecord o = it.next();
                if (!o.isIncluded()) it.remove();
            }
        }

        return filteredObjects.toArray(new DepthRecord[filteredObjects.size()]);
    }

    protected ReferencesTab getReferencesTab()
    {
        return parent;
    }

    private boolean resolveCumulated(Boolean cumulated)
    {
        // A null argument falls back to the view's own isCumulated, and an explicit Boolean
        // overrides it. Example: createRequest(null) on CumulatedOutReferences resolves to false
        // and keeps every record.
        return cumulated != null ? cumulated : isCumulated();
    }
}
