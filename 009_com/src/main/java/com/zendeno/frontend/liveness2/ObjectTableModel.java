/*
 * Table and tree model for class rows. It keeps a row map that is rebuilt lazily from the current
 * objects and a cached total of the row values. In flat mode each class is its own row; in tree
 * mode the classes are grouped by package with PackageInfo.group. updateObjects replaces the data
 * and clears the map, getRowMap and getTotalSize refill it on demand, and createRows marks the
 * total as stale. Each row's value is either the instance count or the shallow size.
 */
package com.zendeno.frontend.liveness2;

import com.welneria.framework.gui.tree.RowPath;
import com.jidesoft.grid.ExpandableRow;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.PackageInfo;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.result.table.ResultView;
import com.zendeno.frontend.framework.views.table.TableNode;
import com.zendeno.frontend.sections.common.base.HeapTableModel;
import com.zendeno.frontend.sections.memory.columns.ClassColumn;
import com.zendeno.frontend.sections.memory.columns.OwnerColumn;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectTableModel extends HeapTableModel
{
    /**
     * Maps each row entry to itself, so an equal key finds the stored instance. updateObjects
     * clears it and the next getRowMap or getTotalSize fills it again.
     */
    private Map<ClassInfo, ClassInfo> rowMap = new HashMap<ClassInfo, ClassInfo>();
    /**
     * A value of -1 means the total must be worked out again. createRows sets -1, resetRows sets
     * 0, and updateObjects sets the sum.
     */
    private long totalSize = -1;
    protected Collection<ClassInfo> objects;
    private boolean ownerTree;

    public ObjectTableModel(AbstractObjectListView<?> model, boolean ownerTree)
    {
        super(model);

        this.ownerTree = ownerTree;

        setUpColumns();
    }

    @Override
    protected boolean hasSummaryRow()
    {
        return false;
    }

    public AbstractObjectListView<?> getModel()
    {
        return (AbstractObjectListView<?>) super.getTablePanel();
    }

    @Override
    protected Column<HeapEntry> createNameColumn()
    {
        return new ClassColumn(this);
    }

    @Override
    protected void addColumns(List<Column<HeapEntry>> columns)
    {
        super.addColumns(columns);
        // The owner column is added only while the view has expandable rows, which ClassListView
        // allows only when a comparison dump is set.
        if (getModel().hasExpandableRows()) columns.add(new OwnerColumn(this));
    }

    @Override
    public void resetRows()
    {
        totalSize = 0;
        super.resetRows();
    }

    @Override
    public int getDefaultWidth()
    {
        return 300;
    }

    @Override
    public int getDefaultHeight()
    {
        return 400;
    }

    public ClassInfo getObjectAt(int row)
    {
        return (ClassInfo) getRowObject(row);
    }

    @Override
    protected boolean isFlatMode()
    {
        return !ownerTree;
    }

    @Override
    public boolean isTreeMode()
    {
        return ownerTree;
    }

    protected ClassInfo findObject(TableNode node)
    {
        // The first path element is looked up in the row map, and deeper elements are found by
        // walking PackageInfo children. For a path [package, class], the package comes from the
        // map and the class is the child matching path[1].
        ExpandableRow[] path = RowPath.of(node).getRows();
        ClassInfo object = (ClassInfo) getRowMap().get(((ClassRow) path[0]).getClassInfo());
        if (object == null) return null;
        if (path.length == 1) return object;
        return findChild(object, path, 1);
    }

    private ClassInfo findChild(ClassInfo parent, ExpandableRow[] path, int level)
    {
        // Only package entries have children, so a deeper path under a plain class finds nothing.
        if (!(parent instanceof PackageInfo)) return null;
        ClassInfo key = ((ClassRow) path[level]).getClassInfo();
        for (ClassInfo child : ((PackageInfo) parent).getChildren())
        {
            if (child.equals(key))
            {
                if (level == path.length - 1) return child;
                return findChild(child, path, level + 1);
            }
        }
        return null;
    }

    /**
     * Clears the row map so the next lookup rebuilds it. The total is computeValue summed over
     * every new object, not only the displayed ones; with null it is 0.
     */
    public synchronized void updateObjects(boolean refilter, Collection<ClassInfo> newObjects, Collection<ClassInfo> otherObjects)
    {
        rowMap.clear();

        objects = newObjects;
        if (newObjects != null)
        {
            long value = 0;
            for (ClassInfo o : objects)
                value += computeValue((HeapEntry) o);
            totalSize = value;
        }
        else
            totalSize = 0;
    }

    public void refreshClassFilter()
    {
        boolean hasGroupingColumn = findColumn(OwnerColumn.class) != null;
        // Columns are rebuilt only when the owner column's presence no longer matches
        // hasExpandableRows.
        if (getModel().hasExpandableRows() ^ hasGroupingColumn) rebuildColumns();
    }

    @Override
    protected boolean isHidden(HeapEntry element)
    {
        String className = ((ClassInfo) element).getClassName(((FrontendFrame) getModel().getMainFrame()).getClassResolver());
        // Unresolved classes, whose names begin with "<unknown", are always hidden; the others are
        // hidden when the class filter rejects them.
        return className.startsWith("<unknown") || !getModel().getClassFilter().matches(className);
    }

    @Override
    public long getRowValue(Object row)
    {
        // Rows that are not in the map have the value 0.
        return getValueOrZero((ClassInfo) getRowMap().get(row));
    }

    public long getValue(ClassInfo object)
    {
        return showsInstanceCounts() ? object.getInstanceCount() : object.getShallowSize();
    }

    protected long getValueOrZero(ClassInfo object)
    {
        if (object == null) return 0;
        return getValue(object);
    }

    protected void fillRowMap(Collection<ClassInfo> objects, Map<ClassInfo, ClassInfo> rowMap)
    {
        if (objects != null)
        {
            Collection rows;
            // In tree mode the map holds package groups, made at package level with the frame's
            // class resolver, instead of single classes.
            if (ownerTree)
                rows = PackageInfo.group(objects, AggregationLevel.PACKAGE, ((FrontendFrame) getModel().getMainFrame()).getClassResolver(), getModel());
            else
                rows = objects;

            for (ClassInfo e : (Collection<ClassInfo>) rows)
                rowMap.put(e, e);
        }
    }

    public Map getRowMap()
    {
        // An empty map is refilled on every call, so when there are no objects the fill runs each
        // time.
        if (rowMap.isEmpty())
            fillRowMap(objects, rowMap);
        return rowMap;
    }

    @Override
    public List<? extends HeapEntry> createRows()
    {
        // Marks the total as stale so getTotalSize sums the newly displayed rows.
        totalSize = -1;
        return super.createRows();
    }

    public long getTotalSize()
    {
        if (totalSize < 0)
        {
            if (rowMap.isEmpty()) fillRowMap(objects, rowMap);
            totalSize = sumValues(rowMap);
        }
        return totalSize;
    }

    protected long sumValues(Map<ClassInfo, ClassInfo> rowMap)
    {
        long sum = 0;
        // Only displayed rows found in the map count. If rows A and B have values 10 and 5 and row
        // C is missing from the map, the sum is 15.
        for (ClassInfo selected : (List<ClassInfo>) (List) getDisplayedRows())
        {
            ClassInfo row = rowMap.get(selected);
            if (row != null) sum += computeValue((HeapEntry) row);
        }
        return sum;
    }

    @Override
    public String getNameColumnTitle()
    {
        return FrontendMessages.getMessage("classes.column");
    }

    @Override
    public BaseTablePanel getTablePanel()
    {
        return getModel();
    }

    @Override
    public ResultView getResultView()
    {
        return getModel();
    }
}
