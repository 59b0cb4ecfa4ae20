/*
 * Builds a two-sided comparison of allocated objects grouped by class or another level. load reads
 * the scope, aggregation, dump selection and liveness settings from the session properties and
 * creates the heap tracker. collect is then called once for index 0 and once for index 1. Each
 * call queries the source according to the scope, aggregates the records and stores them together
 * with a config built from that source. buildRows later pairs the two sides by name into
 * AllocationRow entries, which AllocationView displays.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.config.option.ObjectScope;
import com.zendeno.core.heap.Aggregator;
import com.zendeno.core.heap.HeapClass;
import com.zendeno.core.profile.ProfileException;
import com.zendeno.core.profile.ProfileSource;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.SourceKind;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.source.query.QueryOptions;
import com.zendeno.core.source.query.options.DataClassOptions;
import com.zendeno.core.source.query.options.DumpOptions;
import com.zendeno.core.source.result.AllObjectsResult;
import com.zendeno.core.source.result.ClassNameLookup;
import com.zendeno.core.source.result.DataClassesResult;
import com.zendeno.core.source.result.GroupedResult;
import com.zendeno.core.source.result.HeapUsageResult;
import com.zendeno.core.source.result.SessionModel;
import com.zendeno.frontend.comparison.base.FrontendContext;
import com.zendeno.frontend.comparison.base.ModelBase;
import com.zendeno.frontend.comparison.CommandFileHandler;
import com.zendeno.frontend.comparison.base.common.ColumnValue;
import com.zendeno.frontend.timing.TimingRow;
import com.zendeno.frontend.comparison.allocation.AllObjectsValueType;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.model.SessionConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Compares two sets of allocations.
 */
public class AllocationModel extends ModelBase
{
    /**
     * Aggregated records of the first and second source, set by collect for index 0 and 1;
     * objects0 stays null until the first collect.
     */
    private Collection<? extends HeapClass> objects0;
    private Collection<? extends HeapClass> objects1;
    /**
     * Config of the source each side came from; a row gets the config of the side whose record it
     * starts from.
     */
    private SessionConfig groupConfig0;
    private SessionConfig groupConfig1;
    /**
     * Decides which records collectSource gathers; it is read in load, so load must run before
     * collect.
     */
    private ObjectScope objectsKind;
    /**
     * Picks which all-objects entry is used in ALL_OBJECTS scope; dumpLabel only matters for the
     * LABEL choice.
     */
    private AllObjectsValueType dumpSelection;
    private String dumpLabel;
    private LivenessMode livenessMode;
    private AggregationLevel aggregation;

    /**
     * Created in load and given each heap usage result fetched in RECORDED_OBJECTS scope.
     */
    private HeapTracker heapTracker;

    public AllocationModel(FrontendContext context, CommandFileHandler handler)
    {
        super(context, handler);
    }

    @Override
    protected ExportableView<CommandFileHandler> createView()
    {
        return new AllocationView(this);
    }

    @Override
    public int getFlags()
    {
        // Adds bits 1 and 8 to the inherited flags; bit 4 is added only in HEAP_SNAPSHOT scope.
        int flags = super.getFlags() | 1 | 8;
        if (objectsKind == ObjectScope.HEAP_SNAPSHOT)
        {
            flags |= 4;
        }
        return flags;
    }

    @Override
    public boolean isSortable()
    {
        return false;
    }

    @Override
    public EnumSet<SourceKind> getSourceKinds()
    {
        return SourceKind.ALLOCATION.asSet();
    }

    public AggregationLevel getAggregation()
    {
        return aggregation;
    }

    @Override
    public void load()
    {
        super.load();
        Map properties = getSession().getProperties();
        aggregation = (AggregationLevel)readProperty("aggregation", properties);
        objectsKind = (ObjectScope)readProperty("objects", properties);
        dumpSelection = (AllObjectsValueType)readProperty("allObjectsDumpSelection", properties);
        dumpLabel = (String)readProperty("allObjectsDumpLabel", properties);
        // LIVE is passed as the fallback for the liveness property.
        livenessMode = (LivenessMode)readProperty("livenessMode", properties, LivenessMode.LIVE);
        // A new tracker is made on every load, replacing any tracker from an earlier load.
        heapTracker = new HeapTracker(this);
    }

    @Override
    public void collect(int index, ProfileSource source) throws ProfileException
    {
        super.collect(index, source);
        Collection<? extends HeapClass> objects = collectRecords(source);
        SessionConfig groupConfig = buildConfig(source);

        // Only two sides exist; any other index throws AssertionError carrying the index.
        if (index == 0)
        {
            objects0 = objects;
            groupConfig0 = groupConfig;
        }
        else if (index == 1)
        {
            objects1 = objects;
            groupConfig1 = groupConfig;
        }
        else
        {
            throw new AssertionError(index);
        }
    }

    private Collection<? extends HeapClass> collectRecords(ProfileSource source)
    {
        Collection<HeapClass> objects = collectSource(source);
        SessionModel model = source.getSessionModel();
        // Groups the raw records at the configured level, using the session model of this source.
        Collection<HeapClass> aggregated = Aggregator.aggregate(objects, aggregation, model, null);
        // At CLASS level, records with equal names are merged further by consolidateByClass.
        if (aggregation == AggregationLevel.CLASS)
        {
            return consolidateByClass(aggregated);
        }
        else
        {
            return aggregated;
        }
    }

    private Collection<HeapClass> collectSource(ProfileSource source)
    {
        Collection<HeapClass> objects;
        switch (objectsKind)
        {
            case HEAP_SNAPSHOT:
            {
                // A dump is requested first; if the source still has none, this side is empty
                // rather than failing.
                requestHeapDump(source);
                if (source.hasHeapDump())
                {
                    GroupedResult dump = (GroupedResult)source.execute(CommandType.HEAP_DUMP, new DumpOptions(false, false, false, true, true));
                    // The class ids from the dump result select which data classes are fetched.
                    DataClassesResult dataClassesResult = (DataClassesResult)source.execute(CommandType.HEAP_DUMP_DATA_CLASSES, new DataClassOptions(dump.getClassIds(), false));
                    objects = dataClassesResult.getClasses();
                }
                else
                {
                    objects = Collections.emptyList();
                }
                break;
            }
            case ALL_OBJECTS:
            {
                List<AllObjectsResult.Entry> allObjectsEntries = new ArrayList<>();
                // Entries already held by the heap source come first, then those returned by
                // ALL_OBJECTS, so FIRST and LAST index into this combined order: with held [a] and
                // returned [b, c], FIRST picks a and LAST picks c.
                allObjectsEntries.addAll(source.getHeapSource().getEntries());
                AllObjectsResult result = (AllObjectsResult)source.execute(CommandType.ALL_OBJECTS, new QueryOptions(false));
                allObjectsEntries.addAll(result.getEntries());
                // With no entries at all the side is empty, which also keeps getFirst and getLast
                // away from an empty list.
                if (allObjectsEntries.isEmpty())
                {
                    objects = Collections.emptyList();
                }
                else
                {
                    objects = switch (dumpSelection)
                              {
                                  case FIRST ->
                                      allObjectsEntries.getFirst().getObjects();
                                  case LAST ->
                                      allObjectsEntries.getLast().getObjects();
                                  // The first entry whose label equals dumpLabel wins; with no
                                  // match the side is empty.
                                  case LABEL ->
                                      allObjectsEntries.stream().filter(e -> e.getLabel().equals(dumpLabel)).
                                          findFirst().map(AllObjectsResult.Entry::getObjects).orElse(Collections.emptyList());
                              };
                }
                break;
            }
            case RECORDED_OBJECTS:
            {
                requestHeapUsage(source);
                HeapUsageResult result = (HeapUsageResult)source.execute(CommandType.HEAP_USAGE, null);
                // The tracker sees every heap usage result before the liveness choice is applied.
                heapTracker.update(result);
                objects = switch (livenessMode)
                          {
                              case LIVE -> result.getLiveObjects();
                              case GCED -> result.getGcedObjects();
                              // ALL combines live and collected records through HeapClass.merge.
                              case ALL -> HeapClass.merge(result.getLiveObjects(), result.getGcedObjects());
                          };
                break;
            }
            default:
                throw new MatchException(null, null);
        }
        return objects;
    }

    // Merges entries with the same name into a single entry
    private Collection<? extends HeapClass> consolidateByClass(Collection<? extends HeapClass> objects)
    {
        // The first record seen for a name is kept, and later records with that name are handed to
        // its mergeFrom, so only the kept one stays in the result: records A1, B, A2 yield [A1,
        // B], with A2 passed to A1.mergeFrom. Each record scans the kept list, so cost grows
        // quadratically with the record count.
        ArrayList<HeapClass> filteredObjects = new ArrayList<>(objects.size());
        for (HeapClass object : objects)
        {
            HeapClass matchingObject = findMatching(object.getName((ClassNameLookup)null), filteredObjects);
            if (matchingObject != null)
            {
                matchingObject.mergeFrom(object);
            }
            else
            {
                filteredObjects.add(object);
            }
        }
        return filteredObjects;
    }

    @Override
    public void finish() throws ProfileException
    {
        super.finish();
    }

    public List<TimingRow> buildRows(AllocationView view)
    {
        // Before the first collect there is nothing to show, so an empty list is returned; once
        // objects0 is set, objects1 is expected to be set too.
        if (objects0 == null)
        {
            return new ArrayList<>();
        }

        List<TimingRow> resultList = new ArrayList<>(objects0.size());

        // A copy of the second side from which matched records are removed, so each second-side
        // record pairs with at most one first-side record and what remains is unmatched.
        Collection<HeapClass> list1 = new ArrayList<>(objects1);
        // With difference display on, only names present on both sides get rows; otherwise every
        // name from either side gets one, with zeros for the missing side. For example, first {A,
        // B} and second {B, C} give only B in difference mode, and A, B, C otherwise.
        boolean displayDiff = view.getPreferences().isDifferenceDisplayed();

        for (HeapClass object0 : objects0)
        {
            String name = object0.getName((ClassNameLookup)null);
            HeapClass object1 = findMatching(name, list1);
            if (object1 != null)
            {
                list1.remove(object1);
            }
            else if (displayDiff)
            {
                continue;
            }
            resultList.add(createRow(name, groupConfig0, object0, object1));
        }

        if (!displayDiff)
        {
            for (HeapClass object1 : list1)
            {
                // Leftover second-side records get a row with the second side's config and a null
                // first record.
                resultList.add(createRow(object1.getName((ClassNameLookup)null), groupConfig1, null, object1));
            }
        }

        return resultList;
    }

    private AllocationRow createRow(String name, SessionConfig group, HeapClass object0, HeapClass object1)
    {
        // A null record on either side counts as zero instances and zero size through the helpers
        // below.
        ColumnValue countValue = new ColumnValue(instanceCountOf(object0), instanceCountOf(object1));
        ColumnValue totalSizeValue = new ColumnValue(shallowSizeOf(object0), shallowSizeOf(object1));
        return new AllocationRow(name, group, countValue, totalSizeValue);
    }

    private long instanceCountOf(HeapClass object)
    {
        return object == null ? 0 : object.getInstanceCount();
    }

    private long shallowSizeOf(HeapClass object)
    {
        return object == null ? 0 : object.getShallowSize();
    }

    /**
     * Linear scan comparing names taken with a null ClassNameLookup; returns the first match, or
     * null if there is none.
     */
    private HeapClass findMatching(String name, Collection<? extends HeapClass> list)
    {
        for (HeapClass object : list)
        {
            if (name.equals(object.getName((ClassNameLookup)null)))
            {
                return object;
            }
        }
        return null;
    }
}
