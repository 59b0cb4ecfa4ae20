/*
 * Compares CPU hot spots between two snapshots, showing the result in a HotSpotView table and
 * using a HotSpotOptions page for its settings. When the first snapshot loads, its annotation type
 * names are kept. When the second loads, its names are cut down to the IDs the first also has, and
 * the chooser receives the result. addSnapshotAttributes then puts the chooser's annotation types
 * into the comparison properties. The calls must come in order: createOptions first, then
 * onFirstSnapshotLoaded, then onSecondSnapshotLoaded. The later steps read the options page and
 * the first snapshot's names.
 */
package com.zendeno.frontend.comparison.profiling;

import com.zendeno.core.analysis.SnapshotAnalyzer;
import com.zendeno.frontend.comparison.view.ComparisonProperties;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.comparison.view.table.HotSpotView;
import com.zendeno.frontend.comparison2.ViewParametersPage;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HotSpotComparison extends ProfilingComparison {

    /**
     * Map key under which addSnapshotAttributes stores the annotation types held by the hot spot
     * type chooser.
     */
    public static final String ANNOTATION_TYPE_MANAGER_KEY = "annotationTypeManager";


    /**
     * Annotation type names from the first snapshot, keyed by integer ID; set in
     * onFirstSnapshotLoaded and read when the second snapshot arrives.
     */
    private Map<Integer, String> firstSnapshotNames;
    private Map<Integer, String> secondSnapshotNames;
    /**
     * Options page built in createOptions; the snapshot callbacks and addSnapshotAttributes reach
     * the hot spot type chooser through it.
     */
    private HotSpotOptions hotSpotOptions;

    public HotSpotComparison(ProfilingPage page) {
        super(page);
    }

    public String getTitle() {
        return "Hot spot comparison";
    }

    public String getKey() {
        return "HotSpots";
    }

    public String getDescription() {
        return "Calculates a comparison of the CPU hot spots between two snapshots. Use this comparison for an "
            + "overview of the changes between two runs.";
    }

    protected ComparisonTab createDataTable(ComparisonProperties properties) {
        return new HotSpotView(properties, getContext());
    }

    public boolean isAggregatable() {
        return false;
    }

    protected ViewParametersPage createOptions() {
        hotSpotOptions = new HotSpotOptions(this);
        return hotSpotOptions;
    }

    protected void onFirstSnapshotLoaded(SnapshotAnalyzer analyzer) {
        super.onFirstSnapshotLoaded(analyzer);
        firstSnapshotNames = analyzer.getAnnotationTypeNames();
    }

    protected void onSecondSnapshotLoaded(SnapshotAnalyzer analyzer) {
        super.onSecondSnapshotLoaded(analyzer);
        Set<Integer> firstKeys = firstSnapshotNames.keySet();
        secondSnapshotNames = analyzer.getAnnotationTypeNames();
        Set<Integer> secondKeys = secondSnapshotNames.keySet();
        // Removing keys through the key set's iterator drops those entries from
        // secondSnapshotNames itself. Example: first IDs {1, 2, 3} and second IDs {2, 3, 4} leave
        // the second map with only 2 and 3.
        Iterator<Integer> it = secondKeys.iterator();
        while (it.hasNext()) {
            Integer level = it.next();
            if (!firstKeys.contains(level)) {
                it.remove();
            }
        }
        // The chooser gets only the annotation types that both snapshots share.
        hotSpotOptions.getHotSpotTypeChooser().setAnnotationTypes(secondSnapshotNames);
    }

    protected void addSnapshotAttributes(ComparisonProperties properties) {
        super.addSnapshotAttributes(properties);
        properties.getMap().put(ANNOTATION_TYPE_MANAGER_KEY, new ComparisonProperty(null, hotSpotOptions.getHotSpotTypeChooser().getAnnotationTypes()));
    }
}
