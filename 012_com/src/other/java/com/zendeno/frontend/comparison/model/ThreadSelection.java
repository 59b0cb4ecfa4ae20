package com.zendeno.frontend.comparison.model;

import com.zendeno.core.data.ThreadProfile;
import com.zendeno.core.comm.settings.ThreadStatus;
import com.zendeno.core.snapshot.Snapshot;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.detail.tree.ThreadGroupEntry;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//----------------------------------------------------------------------------------------------------------------------

/**
 * Computes thread selections in comparisons.
 */
public class ThreadSelection {

    //#################################################################################################################
    // Instance data
    //#################################################################################################################

    /** The selection for the first snapshot. */
    private com.zendeno.frontend.view.detail.tree.ThreadSelection firstSelection;

    /** The selection for the second snapshot. */
    private com.zendeno.frontend.view.detail.tree.ThreadSelection secondSelection;

    /** The status of threads to include. */
    private ThreadStatus threadStatus;

    //#################################################################################################################
    // Implementation
    //#################################################################################################################

    /**
     * Loads the thread selections from the given properties.
     *
     * @param propertyMap The properties of the comparison.
     */
    public void
    loadSelections(Map<String,ComparisonProperty> propertyMap) {
        firstSelection  = (com.zendeno.frontend.view.detail.tree.ThreadSelection)ComparisonTab.getProperty("firstThreadSelection",  propertyMap);
        // The second selection falls back to the first when it is not set.
        secondSelection = (com.zendeno.frontend.view.detail.tree.ThreadSelection)ComparisonTab.getPropertyOr("secondThreadSelection", propertyMap, firstSelection);
        threadStatus    = (ThreadStatus)      ComparisonTab.getProperty("threadStatus",           propertyMap);
    }

    //#################################################################################################################
    // Getters/Setters
    //#################################################################################################################

    /**
     * Returns the thread selection from the first snapshot.
     *
     * @return The thread selection from the first snapshot.
     */
    public com.zendeno.frontend.view.detail.tree.ThreadSelection
    getFirstSelection() {
        return firstSelection;
    }

    /**
     * Returns the thread selection from the second snapshot.
     *
     * @return The thread selection from the second snapshot.
     */
    public com.zendeno.frontend.view.detail.tree.ThreadSelection
    getSecondSelection() {
        return secondSelection;
    }

    /**
     * Returns the status of threads to include.
     *
     * @return {@link #threadStatus}
     */
    public ThreadStatus
    getThreadStatus() {
        return threadStatus;
    }

    //#################################################################################################################
    // Implementation
    //#################################################################################################################

    /**
     * Finds the threads that are selected by {@link #firstSelection}
     * or {@link #secondSelection} in the first or second
     * snapshot of the given comparison.
     *
     * @param snapshotNr The snapshot to find the thread in.
     * @param snapshot   The snapshot that contains the threads.
     * @return A set of the ids of the threads that are selected.
     */
    public Set<Long>
    findSelectedThreads(int snapshotNr, Snapshot snapshot) {
        // Only 0 and 1 are accepted; any other number throws an AssertionError.
        com.zendeno.frontend.view.detail.tree.ThreadSelection selection = selectionAt(snapshotNr);
        Set<Long>      result    = new HashSet<Long>();

        // The thread list has to be prepared before getThreads is read.
        snapshot.prepareThreads();

        // Iterate over all available threads in the snapshot
        for (Iterator i = snapshot.getData().getThreads().iterator() ; i.hasNext();) {
            ThreadRecord thread    = ((ThreadProfile)i.next()).getThread();
            // Must not be null; selections other than NONE, a group or a record add no threads.
            Object                 selected = selection.getSelection();

            if (selected == ThreadGroupEntry.NONE) {
                // If no thread is selected, all threads should be added
                result.add(thread.getThreadId());

            } else if (selected instanceof ThreadGroupEntry) {
                // Add all threads from that group
                ThreadGroupEntry group = (ThreadGroupEntry)selected;

                if (thread.getGroupName().equals(group.getGroupName()))
                    result.add(thread.getThreadId());

            } else if (selected instanceof ThreadRecord) {
                ThreadRecord selectedThread = (ThreadRecord)selected;

                // If the group name is not null, both groups must match
                if ((selectedThread.getGroupName() == null
                     || thread.getGroupName().equals(selectedThread.getGroupName()))

                    && thread.getThreadName().equals(selectedThread.getThreadName())) {
                    result.add(thread.getThreadId());
                }
            }
        }

        // An empty result is logged but still returned, so callers get an empty set, not null.
        if (result.isEmpty())
            System.err.println("Could not find selected threads in snapshot '" + snapshot.getFile().getPath() + "'");

        return result;
    }

    /**
     * Returns the selection that corresponds to a position of 0 (first) or
     * 1 (second) in the comparison.
     *
     * @param i 0 or 1.
     * @return The thread selection for that position.
     */
    private com.zendeno.frontend.view.detail.tree.ThreadSelection
    selectionAt(int i) {
        if (i == 0)
            return firstSelection;
        else if (i == 1)
            return secondSelection;
        else
            throw new AssertionError(i);
    }

}
