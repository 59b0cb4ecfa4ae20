/*
 * Compares heap objects grouped by class between two snapshots. For each index, collectSnapshot
 * fetches either recorded objects picked by liveness or all objects, groups them by the
 * aggregation level, resolves their names and keeps them with the snapshot key. applyName then
 * pairs both collections by name into ComparisonRows and drops them, so both snapshots must be
 * collected before each applyName. createTable hands the current rows list to ClassesView.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.message.AggregationSettings;
import com.zendeno.core.comm.message.BooleanFlagMessage;
import com.zendeno.core.comm.message.LivenessType;
import com.zendeno.core.comm.messages.PayloadCache;
import com.zendeno.core.comm.messages.PayloadHolder;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.PackageHeapStats;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.chart.options.ObjectScope;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.comparison.view.ComparisonViewModel;
import com.zendeno.frontend.comparison.view.model.ValuePair;
import com.zendeno.frontend.view.BaseGraphPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ObjectsComparison extends ComparisonTab {

	public ObjectsComparison(ComparisonViewModel context, ComparisonWindow owner) {
		super(context, owner);
	}
	
	public String getSettingsKey() {
		return OBJECTS_SETTINGS_KEY;
	}

	protected BaseGraphPanel<ComparisonWindow> createTable() {
		return new ClassesView(this, rows);
	}

	public int getFlags() {
		// Only bits 1 and 8 are added here, while the call-tree and hot-spot tabs also add 2.
		return super.getFlags() | 1 | 8;
	}
	
	public AggregationSettings getAggregationLevel() {
		return aggregationLevel;
	}
	
	public void loadSettings() {
		super.loadSettings();

		Map properties = getInfo().getProperties();
		// ClassesView reads this value back through getAggregationLevel.
		aggregationLevel = (AggregationSettings)getProperty("aggregationLevel", properties);
		objectScope = (ObjectScope)getProperty("objectScope", properties);
		livenessType = (LivenessType)getPropertyOr("livenessType", 
		    properties, LivenessType.REACHABLE);
	}

	public void collectSnapshot(int selectedIndex, SnapshotSession session) throws SnapshotException {
        super.collectSnapshot(selectedIndex, session);

        Set source;
        switch (objectScope) {
        case recordedObjects:
            // Recorded objects come from a heap-usage request; the liveness type then picks the
            // reachable set, the GC set or both merged.
            PayloadCache objects = (PayloadCache) session.sendRequest(CommandType.HEAP_USAGE, 
                    new BooleanFlagMessage(false));
            switch (livenessType) {
            case REACHABLE:
                source = objects.getUniqueFrames();
                break;
            case GC_OBJECTS:
                source = objects.getGcObjects();
                break;
            case ALL:
                source = ClassHeapStats.mergeSets(objects.getUniqueFrames(), objects.getGcObjects());
                break;
            default:
                // Enum values without a case raise an AssertionError.
                throw new AssertionError(livenessType);
            }
            break;
        case allObjects:
	        // The all-objects scope ignores the liveness type.
	        PayloadHolder payload = (PayloadHolder) session.sendRequest(CommandType.ALL_OBJECTS, null);
	        source = payload.getUniqueFrames();
	        break;
		default:
			throw new AssertionError(objectScope);
		}

        Map<Long, ClassInfo> cm = session.getClassInfos().getClassMap();
        Collection<? extends ClassHeapStats> objects = PackageHeapStats.group(source, 
        		aggregationLevel, cm, null);
		addClassNames(objects, cm);
	    SessionConfig2 forwardKey = createSummary(session);
	    // Only indexes 0 and 1 are valid; any other value raises an AssertionError.
	    if (selectedIndex == 0) {
        	firstObjects = objects;
        	firstClassKey = forwardKey;
        }
        else if (selectedIndex == 1) {
        	secondObjects = objects;
        	secondClassKey = forwardKey;
        }
        else
            throw new AssertionError(selectedIndex);
	}
	
	private void addClassNames(Collection<? extends ClassHeapStats> objects, Map<Long, ClassInfo> cm) {
		for (ClassHeapStats heapInfo : objects) {
			heapInfo.resolveName(cm);
		}
	}
	
	// pairs the entries of both snapshots by name; entries only in the second one are appended
	public void applyName() throws SnapshotException {
        rows = new ArrayList<ComparisonRow>(firstObjects.size());
        // Each first entry is looked up by a linear scan of the second collection; a matched entry
        // is removed so it is not appended again below and cannot pair with a later first entry of
        // the same name.
        for (ClassHeapStats first : firstObjects) {
            String name = first.getName(null);
            ClassHeapStats second = findMatch(name, secondObjects);
            if (second != null)
                secondObjects.remove(second);
            // Paired rows carry the first snapshot's key.
            rows.add(createRow(name, firstClassKey, first, second));
        }

        for (ClassHeapStats second : secondObjects) {
            // Entries only in the second snapshot get zero on the first side, e.g. 5 instances
            // there give counts (0, 5), and carry the second snapshot's key.
            rows.add(createRow(second.getName(null), secondClassKey, null, second));
        }
        // Both collections are dropped, so another applyName needs both snapshots collected again.
        firstObjects = null;
        secondObjects = null;

        // super.applyName is called only after rows holds every pair.
        super.applyName();
	}
	
	private ComparisonRow createRow(String name, SessionConfig2 classKey, 
    		ClassHeapStats first, ClassHeapStats second) {
        ValuePair instanceCounts = new ValuePair(getInstanceCountOf(first), getInstanceCountOf(second));
        ValuePair sizes = new ValuePair(getSizeOf(first), getSizeOf(second));
		return new ComparisonRow(name, classKey, instanceCounts, sizes);
	}
	
	/**
	 * A null side, absent from that snapshot, counts as zero; the size getter does the same.
	 */
	private long getInstanceCountOf(ClassHeapStats first) {
		return first == null ? 0 : first.getInstanceCount();
	}
	
	private long getSizeOf(ClassHeapStats first) {
		return first == null ? 0 : first.getSize();
	}

	private ClassHeapStats findMatch(String name, Collection<? extends ClassHeapStats> objects) {
		for (ClassHeapStats item : objects) {
			// The first exact name match wins; later entries with the same name are never
			// returned.
			if (name.equals(item.getName(null)))
				return item;
			
		}
		return null;
	}

	private Collection<? extends ClassHeapStats> firstObjects;
	private Collection<? extends ClassHeapStats> secondObjects;
	private SessionConfig2 firstClassKey;
	private SessionConfig2 secondClassKey;
	private ArrayList<ComparisonRow> rows;
	private ObjectScope objectScope;
    private LivenessType livenessType;

    private static final String OBJECTS_SETTINGS_KEY = "zendeno.comparisons.memory.objects";
    private AggregationSettings aggregationLevel;
}
