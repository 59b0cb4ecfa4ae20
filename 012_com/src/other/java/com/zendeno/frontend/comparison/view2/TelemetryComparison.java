package com.zendeno.frontend.comparison.view2;

import com.zendeno.core.data.profile.ProfileData;
import com.zendeno.core.data.profile.ProfileMode;
import com.zendeno.core.data.DataSeries;
import com.zendeno.core.data.ProfileKeys;
import com.zendeno.core.data.Samples;
import com.zendeno.core.data.Samples.SampleArray;
import com.zendeno.core.snapshot.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.view.ComparisonHost;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.comparison3.ValueSelection;
import com.zendeno.frontend.view.BaseGraphPanel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

//----------------------------------------------------------------------------------------------------------------------

/**
 * Model for comparisons of one telemetry value through all snapshots.
 */
public class TelemetryComparison extends ComparisonTab {

    //#################################################################################################################
    // Instance data
    //#################################################################################################################

    /** The profile mode for which to display telemetries. */
    private ProfileMode mode;

    /** Whether this comparison shows the current, maximum or bookmark value. */
    private ValueSelection valueType;

    /** Telemetry data in the first snapshot. */
    private ProfileData telemetryData;

    //#################################################################################################################
    // Constructor
    //#################################################################################################################

    /**
     * Creates a new {@code TelemetryComparison} for the given mode and scope.
     *
     * @param host    {@inheritDoc}
     * @param context The comparison window to which this table will be added.
     * @param mode    {@link #mode}
     */
    public
    TelemetryComparison(ComparisonHost host, ComparisonWindow context, ProfileMode mode) {
        super(host, context);

        this.mode = mode;

        // Get the data structure for a single profile and store it for later use
        telemetryData = mode.getProfile(ProfileKeys.getDefault());
        // The offset is reset so that values are read from the first sample onward.
        telemetryData.setStartOffset(0);
    }

    /**
     * {@inheritDoc}
     */
    public
    String getTitle() {
        return TELEMETRY_ID;
    }

    /**
     * {@inheritDoc}
     */
    public void
    openHelp() {
        // The superclass runs first; getInfo and its property map are read only after it returns.
        super.openHelp();

        Map                        propertyMap  = getInfo().getPropertyMap();

        valueType = (ValueSelection)getProperty("telemetryValueType",  propertyMap);
        List           feedLineTypes = (List)getProperty("feedLineTypes",   propertyMap);

        // Removes entries from the series map itself through the iterator, so series left
        // unselected stay gone for every later snapshot update.
        for (Iterator i = telemetryData.getSeries().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry dataSeries = (Map.Entry)i.next();

            // Remove data series not selected by user
            if (!feedLineTypes.contains(((DataSeries)dataSeries.getValue()).getKey()))
                i.remove();
        }
    }

    //#################################################################################################################
    // Implementation
    //#################################################################################################################

    /**
     * {@inheritDoc}
     */
    public void
    onItemChanged(int sortIndex, Snapshot snapshot) throws SnapshotException {
        super.onItemChanged(sortIndex, snapshot);

        // Load the snapshot data
        snapshot.prepare();

        // Get the data again from the Snapshot
        ProfileData profile = findProfile(snapshot);
        if (profile == null)
            return;

        for (Iterator<DataSeries> j = telemetryData.getSeries().values().iterator(); j.hasNext(); ) {
            DataSeries     row    = (DataSeries)j.next();
            // The series are looked up by key id, so those missing in this snapshot are skipped
            // and keep their previous value.
            DataSeries snapshotRow = (DataSeries)profile.getSeries().get(row.getKey().getId());
            int               value;

            if (snapshotRow == null)
                continue;

            SampleArray samples = snapshotRow.getSamples();

            // An empty sample array yields 0 and keeps the helpers from indexing at -1.
            if (samples.size() == 0) {
                value = 0;
            } else {
                switch (valueType) {
                case CURRENT:
                    value = lastValue(samples);
                    break;
                case MAXIMUM:
                    value = maxValue(samples);
                    break;
                case BOOKMARK:
                    value = bookmarkValue(samples, snapshot);
                    break;
                default:
                    // An unknown or unset selection gives 0; a null valueType throws instead,
                    // because switching on a null enum fails.
                    value = 0;
                }
            }

            row.setValue(value, sortIndex);
        }
    }

    /**
     * Returns the profile for this telemetry comparison in the given snapshot.
     *
     * @return A {@code ProfileData} object that describes the telemetries for this comparison.
     */
    protected ProfileData
    findProfile(Snapshot snapshot) {
        // The profile array is indexed by the mode's ordinal, so its order must follow the
        // ProfileMode declaration order.
        return snapshot.getData().getProfiles()[mode.ordinal()];
    }

    //#################################################################################################################
    // Implementation
    //#################################################################################################################

    /**
     * Returns the last value of the given samples.
     *
     * @param samples The samples to get the last value from.
     * @return The last value.
     */
    private int
    lastValue(SampleArray samples) {
        return samples.getValues()[samples.size() - 1];
    }

    /**
     * Returns the maximum value of the given samples.
     *
     * @param samples The samples to find the maximum of.
     * @return The maximum value.
     */
    private int
    maxValue(SampleArray samples) {
        // Starts at 0, so when every sample is negative the result is 0, not the true maximum.
        int maximum   = 0;
        int numValues = samples.size();

        for (int k = 0; k < numValues; ++k)
            maximum = Math.max(maximum, samples.getValues()[k]);

        return maximum;
    }

    /**
     * Returns the value of the given samples at a bookmark position.
     *
     * @param samples  The samples that contain the data.
     * @param snapshot The snapshot file that contains the bookmark.
     * @return The last value before the bookmark position.
     */
    private int
    bookmarkValue(SampleArray samples, Snapshot snapshot) {
        // The bookmark node comes from the comparison properties and is matched again by name in
        // each snapshot.
        ProfileNode bookmark = (ProfileNode)((ComparisonProperty)getInfo().getPropertyMap().get("bookmark")).getValue();

        // Find bookmark node in current snapshot by name
        ProfileNode match = findBookmark(bookmark, snapshot.getData().getNodes());

        if (match == null) {
            // A missing bookmark is logged, and the value 0 is reported rather than an exception.
            System.err.println("Cannot find bookmark '" + bookmark.getName() + "' in snapshot '" + snapshot.getFile().getPath() + "'");
            return 0;
        }

        // Find samples close to bookmark position
        int i = Samples.binarySearch(samples.getTimes(), match.getIndex(), samples.size() - 1);
        if (i < 0)
            i = -i;

        // Clamping keeps an index past the end, such as 5 with 4 samples, on the last sample, 3.
        return samples.getValues()[Math.min(i, samples.size() - 1)];
    }

    /**
     * Searches the given list for a node with the same name as the
     * given node.
     *
     * @param node The node whose name is searched.
     * @param list The nodes to search.
     * @return The first matching node or {@code null}.
     */
    private ProfileNode
    findBookmark(ProfileNode node, List<ProfileNode> list) {
        for (Iterator<ProfileNode> j = list.iterator(); j.hasNext(); ) {
                ProfileNode candidate = (ProfileNode)j.next();
                // Only the first node with an equal name counts, so duplicate names resolve to the
                // earliest one.
                String     name      = node.getName();
                if (candidate.getName().equals(name))
                    return candidate;
        }

        return null;
    }

    //#################################################################################################################
    // Overwritten methods
    //#################################################################################################################

    protected BaseGraphPanel<com.zendeno.frontend.comparison.ComparisonWindow>
    createModel() {
        return new ComparisonView(this,telemetryData);
    }

    public int
    getFlags() {
        // Adds bit 0x10 to the flags the superclass sets.
        return super.getFlags() | 0x10;
    }

    //#################################################################################################################
    // Class data
    //#################################################################################################################

    /** Identifier used for the telemetry comparison. */
    private static final String TELEMETRY_ID = "zendeno.comparisons.telemetry";
}
