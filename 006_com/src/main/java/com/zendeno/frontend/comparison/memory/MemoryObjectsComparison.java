/*
 * Compares object counts and shallow sizes between two snapshots, either per class or per group.
 * refresh reads the grouping level, the object source and the liveness mode from the comparison
 * entries. update then runs once for index 0 and once for index 1; each run fetches that
 * snapshot's records for the chosen source, groups and filters them, resolves their names and
 * stores them with a session view for that side. close pairs the two sides by name into rows,
 * which createView passes to a ClassComparisonView, so the order is refresh, both updates, close.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.chart.options.ObjectSource;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.c.request.BooleanResponse;
import com.zendeno.core.comm.c.request.FlagsRequest;
import com.zendeno.core.comm.command.BooleanFlagRequest;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.response.FlagResponse;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.DefaultResponse;
import com.zendeno.core.comm.response.RecordedHeapUsageData;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.session.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class MemoryObjectsComparison extends ComparisonPanel
{
    private static final String COMPARISON_KEY = "zendeno.comparisons.memory.objects";

    /**
     * Grouped items for snapshot index 0 and index 1. update fills them and close consumes them
     * and then sets them back to null.
     */
    private Collection firstObjects;
    private Collection secondObjects;
    private Session firstStats;
    private Session secondStats;
    /**
     * Built by close, so a view created before close receives null rows.
     */
    private ArrayList rows;
    private ObjectSource objectScope;
    private LivenessMode livenessType;
    private GroupingType aggregationLevel;

    public MemoryObjectsComparison(ComparisonData data, SnapshotComparisonFrame frame)
    {
        super(data, frame);
    }

    @Override
    public String getPanelTitle()
    {
        return COMPARISON_KEY;
    }

    @Override
    protected ExportView createView()
    {
        return new ClassComparisonView(this, rows);
    }

    @Override
    public int count()
    {
        // Adds flag bits 1 and 8 to the parent's flags in every case; the extra 0x104 bits are
        // added only when the object source is a heap snapshot.
        int count = super.count();
        count |= 1;
        count |= 8;
        if (objectScope == ObjectSource.HEAP_SNAPSHOT) {
            count |= 0x104;
        }
        return count;
    }

    public GroupingType getAggregationLevel()
    {
        return aggregationLevel;
    }

    @Override
    public void refresh()
    {
        super.refresh();
        Map map = getData().getEntries();
        aggregationLevel = (GroupingType) lookupValue("aggregationLevel", map);
        objectScope = (ObjectSource) lookupValue("objectScope", map);
        // When no liveness entry is present, this defaults to LIVE; the mode is only read for the
        // recorded-objects source.
        livenessType = (LivenessMode) lookupValueOrDefault("livenessType", map, LivenessMode.LIVE);
    }

    @Override
    public void update(int index, SnapshotLoader context) throws SnapshotException
    {
        super.update(index, context);

        Collection input;
        // objectScope comes from refresh, so refresh must run before update, because a switch on a
        // null enum throws.
        switch (objectScope) 
        {
            case ALL_OBJECTS: {
                // All-objects source: total heap usage records, requested with no argument.
                DefaultResponse response = (DefaultResponse) context.request(
                        EvalRequestType.TOTAL_HEAP_USAGE, null);
                input = response.getRecords();
                break;
            }

            case RECORDED_OBJECTS: {
                RecordedHeapUsageData response = (RecordedHeapUsageData) context.request(EvalRequestType.HEAP_USAGE,
                        new BooleanFlagRequest(false));

                // LIVE takes the live records, GCED takes the collected heap values, and ALL
                // merges both sets into one.
                switch (livenessType) {
                    case LIVE: input = response.getRecords(); break;
                    case GCED: input = response.getHeapValues(); break;
                    case ALL: input = HeapItemSummary.mergeSets(response.getRecords(), response.getHeapValues()); break;
                    default: throw new AssertionError(livenessType);
                }
                break;
            }

            case HEAP_SNAPSHOT: {
                // Without a heap dump this side gets an empty list, so every row then comes only
                // from the other snapshot.
                if (context.isHeapDumpAvailable()) {
                    HeapDumpSetData heapDump = (HeapDumpSetData) context.request(EvalRequestType.HEAP_DUMP,
                            new FlagsRequest(false, false, false, true, true));
                    
                    // The class data request is keyed by the set number of the heap dump fetched
                    // just above.
                    FlagResponse classes = (FlagResponse) context.request(EvalRequestType.HEAP_DUMP_DATA_CLASSES, 
                            new BooleanResponse(heapDump.getSetNumber(), false));
                    input = classes.getList();
                } else {
                    input = Collections.emptyList();
                }
                break;
            }

            default:
                throw new AssertionError(objectScope);
        }

        ClassLookup nameMap = context.getHeapData().getIndex();

        // The final argument is true only for a JVMPI connection.
        Collection aggregated = HeapItemGroup.groupOrFilter(
                input, aggregationLevel, nameMap, null, context.getConnection() == AgentInterface.JVMPI);
        // Names must be resolved here, before merging, because mergeByName, findByName and close
        // all match items by getName(null).
        applyResolver(aggregated, nameMap);

        // With class grouping, items that share a resolved name are folded into one. For example,
        // two items named "A" with 3 and 4 instances become a single "A" with 7.
        if (aggregationLevel == GroupingType.CLASS) {
            aggregated = mergeByName(aggregated);
        }

        Session config = createViewFor(context);
        // The index picks the side; any value other than 0 or 1 fails with an AssertionError.
        if (index == 0) {
            firstObjects = aggregated;
            firstStats = config;
        } else if (index == 1) {
            secondObjects = aggregated;
            secondStats = config;
        } else {
            throw new AssertionError(index);
        }
    }

    /**
     * Keeps the first item seen for each name and adds every later item with that name into it,
     * which changes that first item. The lookup is linear, so the cost grows quadratically with
     * the item count.
     */
    private Collection mergeByName(Collection objects)
    {
        ArrayList groups = new ArrayList(objects.size());
        for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
            HeapItemSummary object = (HeapItemSummary) iterator.next();
            String name = object.getName(null);
            HeapItemSummary mostSpecific = findByName(name, groups);
            if (mostSpecific != null) {
                mostSpecific.add(object);
            } else {
                groups.add(object);
            }
        }
        return groups;
    }

    private void applyResolver(Collection objects, ClassLookup nameMap)
    {
        for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
            HeapItemSummary object = (HeapItemSummary) iterator.next();
            object.resolveName(nameMap);
        }
    }

    @Override
    public void close() throws SnapshotException
    {
        // Every first-side item becomes a row, joined with the second-side item of the same name
        // if one exists. Each matched item is removed from secondObjects, so the second loop sees
        // only names missing from the first side. Example: first {A, B} and second {B, C} give
        // rows A (second side empty), B (both sides) and C (first side empty).
        rows = new ArrayList(firstObjects.size());
        for (Iterator iterator = firstObjects.iterator(); iterator.hasNext();) {
            HeapItemSummary item1 = (HeapItemSummary) iterator.next();
            String name = item1.getName(null);
            HeapItemSummary matching = findByName(name, secondObjects);
            if (matching != null) {
                secondObjects.remove(matching);
            }
            // A matched row uses the first snapshot's session view.
            rows.add(createRow(name, firstStats, item1, matching));
        }
        for (Iterator iterator = secondObjects.iterator(); iterator.hasNext();) {
            HeapItemSummary item2 = (HeapItemSummary) iterator.next();
            ClassSummaryRow row = createRow(item2.getName(null), secondStats, null, item2);
            rows.add(row);
        }
        // Both sides are cleared here, so close needs a new pair of updates before it runs again.
        firstObjects = null;
        secondObjects = null;
        super.close();
    }

    private ClassSummaryRow createRow(
            String name,
            Session stats,
            HeapItemSummary item1,
            HeapItemSummary item2)
    {
        // A missing side counts as 0 through the helpers below. For example, a class found only in
        // the second snapshot with 5 instances gives a count diff of 0 to 5.
        DiffValue count = new DiffValue(instanceCountOf(item1), instanceCountOf(item2));
        DiffValue size = new DiffValue(shallowSizeOf(item1), shallowSizeOf(item2));
        return new ClassSummaryRow(name, stats, count, size);
    }

    private long instanceCountOf(HeapItemSummary item1)
    {
        return item1 == null ? 0 : item1.getInstanceCount();
    }

    private long shallowSizeOf(HeapItemSummary item1)
    {
        return item1 == null ? 0 : item1.getShallowSize();
    }

    /**
     * Returns the first item whose resolved name equals name, or null; name itself must not be
     * null.
     */
    private HeapItemSummary findByName(String name, Collection items)
    {
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            HeapItemSummary item = (HeapItemSummary) iterator.next();
            if (name.equals(item.getName(null))) {
                return item;
            }
        }
        return null;
    }
}
