/*
 * Table model for per-class allocation statistics, shown as a flat class list or, in detailed
 * mode, as package trees. updateTotals stores the selection and clears a lookup cache.
 * getSizeSettings refills that cache lazily from the selection, grouping it by package when
 * detailed. Row resolution, filtering and counts all go through this cache. A total is cached
 * beside it: -1 marks it stale, and getCountSettings then recomputes it from the visible rows.
 * measure uses instance count or shallow size, depending on the count mode.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.tree3.RowPath;
import com.jidesoft.grid.ExpandableRow;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.Context;
import com.zendeno.core.model.PackageGroup;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.difference.DifferenceColumn;
import com.zendeno.frontend.difference.NameColumn;
import com.zendeno.frontend.table.bar.ClassStatsView;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassAllocationModel extends ClassStatsView {
    /**
     * Maps each selected class or package group to itself, so a row object can be looked up to its
     * selected counterpart; an empty map means it has not been filled yet.
     */
    private Map<ClassData, ClassData> cache = new HashMap();
    private long cachedTotal = -1L;
    protected Set<ClassData> selected;
    private boolean detailed;


    public ClassAllocationModel(AllocationBaseView<?> owner, boolean detailed) {
        super(owner);
        this.detailed = detailed;
        initialize();
    }

    @Override
    protected boolean isAutoInit() {
        return false;
    }

    public AllocationBaseView<?> getOwner() {
        return (AllocationBaseView<?>)super.refreshQuickSearch();
    }

    @Override
    protected ColumnBase<Context> getTotalRowLabel() {
        return new NameColumn(this);
    }

    @Override
    protected void sortRows(List<ColumnBase<Context>> list) {
        // The difference column is appended after the base columns only while the owner shows
        // differences. syncExtraRow reinstalls the columns when that setting flips.
        super.sortRows(list);
        if (getOwner().showsDifference())
            list.add(new DifferenceColumn(this));
    }

    @Override
    public void clearRows() {
        cachedTotal = 0L;
        super.clearRows();
    }

    @Override
    public int getCutoffTotalRowLabel() {
        return 300;
    }

    @Override
    public int hasTotalLine() {
        return 400;
    }

    public ClassData getSortActionName(int row) {
        return (ClassData) getRow(row);
    }

    @Override
    protected boolean isNotifyOnRefresh() {
        return !detailed;
    }

    @Override
    public boolean isTreeBased() {
        return detailed;
    }

    protected ClassData resolveRow(ExpandableRow2 expandableRow) {
        RowPath treePath = RowPath.of(expandableRow);
        ExpandableRow[] treeRows = treePath.getRows();
        // The root row's data is looked up in the cache, so a root outside the current selection
        // resolves to null.
        ClassData data = (ClassData) getSizeSettings().get(((ClassRow) treeRows[0]).getData());
        if (data == null)
            return null;
        if (treeRows.length == 1)
            return data;
        // Deeper rows are resolved one path index at a time. For example, a three-row path checks
        // index 1 and then index 2.
        ClassData found = findChild(data, treeRows, 1);
        return found;
    }

    private ClassData findChild(ClassData group, ExpandableRow[] treeRows, int depth) {
        if (!(group instanceof PackageGroup))
            return null;
        PackageGroup packageGroup = (PackageGroup) group;
        ClassData child = (ClassData) ((ClassRow) treeRows[depth]).getData();
        for (ClassData sibling : packageGroup.getChildren()) {
            if (sibling.equals(child))
                return treeRows.length - 1 == depth ? sibling : findChild(group, treeRows, ++depth);
        }
        return null;
    }

    public synchronized void updateTotals(boolean forced, Set<ClassData> selected, Set<ClassData> unselected) {
        // Clearing the cache makes the next getSizeSettings call rebuild it from the new
        // selection.
        cache.clear();
        this.selected = selected;
        if (selected != null) {
            long total = 0L;

            for (ClassData object : selected) {
                // This sums the raw selection, not package groups, and stores a concrete value.
                // getCountSettings therefore keeps it until getRowsSource marks the total stale
                // again.
                total += measureOrZero((Context) object);
            }

            cachedTotal = total;
        } else {
            cachedTotal = 0L;
        }
    }

    public void syncExtraRow() {
        boolean visible = getColumnOfType(DifferenceColumn.class) != null;
        // XOR is true only when the wanted and current column states differ, so columns are
        // rebuilt only when the setting changes.
        if (getOwner().showsDifference() ^ visible) {
            reinstallColumns();
        }
    }

    @Override
    protected boolean isFiltered(Context context) {
        String name = ((ClassData) context)
                .getName((ClassDescLookup) ((FrontendContext) getOwner().getContext()).getDataModel());
        // Any class whose name starts with <unknown is filtered out, as is any name the owner's
        // class filter rejects.
        return name.startsWith("<unknown") || !getOwner().getClassFilter().accepts(name);
    }

    @Override
    public long getCountOf(Object key) {
        return measureOrZero((ClassData) getSizeSettings().get(key));
    }

    public long measure(ClassData object) {
        return isCountMode() ? object.getInstanceCount() : object.getShallowSize();
    }

    protected long measureOrZero(ClassData object) {
        if (object == null)
            return 0;
        return measure(object);
    }


    protected void fillMap(Set<ClassData> classes, Map<ClassData, ClassData> map) {
        if (classes != null) {
            Collection<ClassData> keys = classes;
            if (detailed) {
                // In detailed mode the selection is replaced by package-level groups built from
                // the data model. The cache keys then become those groups rather than plain
                // classes.
                keys = PackageGroup.group(classes, AggregationLevel.PACKAGE,
                        ((FrontendContext)getOwner().getContext()).getDataModel(), getOwner());
            }
            for (ClassData key : keys) {
                map.put(key, key);
            }
        }
    }

    public Map getSizeSettings() {
        if (cache.isEmpty()) {
            fillMap(selected, cache);
        }
        return cache;
    }

    @Override
    public List<? extends Context> getRowsSource() {
        // Fetching rows marks the total stale, because the rows it sums over may have changed.
        cachedTotal = -1L;
        return super.getRowsSource();
    }

    public long getCountSettings() {
        if (cachedTotal < 0) {
            if (cache.isEmpty()) {
                fillMap(selected, cache);
            }
            cachedTotal = computeTotal(cache);
        }
        return cachedTotal;
    }

    protected long computeTotal(Map<ClassData, ClassData> map) {
        ClassData mapped;
        long total = 0;
        // Only rows also present in the cache contribute. For example, rows A and B with only A
        // selected give a total of measure(A).
        for (ClassData row : (List<ClassData>) (List) getRowList()) {
            mapped = map.get(row);
            if (mapped != null) {
                total += measureOrZero((Context) mapped);
            }
        }
        return total;
    }

    @Override
    public String getSortTitle() {
        return FrontendMessages.getMessage("classes.column");
    }

    @Override
    public BaseTablePanel refreshQuickSearch() {
        return getOwner();
    }

    @Override
    public NestedTableHost getView() {
        return getOwner();
    }
}
