/*
 * Shared base for CPU comparisons over the threads of two snapshots. addSteps appends a
 * thread-selection filter page and a subclass-built parameters page. The threads of each snapshot
 * are fed to the filter when that snapshot is opened. fillPayload stores one thread selection, or
 * one per snapshot when they differ, each with an icon, and then lets the parameters page
 * configure the payload. Export columns and restored settings follow the same superclass, filter,
 * parameters order, and the later methods depend on the fields set in addSteps.
 */
package com.zendeno.frontend.comparison.profiling;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.view.ComparisonPayload;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison2.TwoSnapshotComparisonType;
import com.zendeno.frontend.comparison2.ViewParametersPage;
import com.zendeno.frontend.comparison2.WizardPage;
import com.zendeno.frontend.cpu2.ThreadListCellRenderer;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.detail.tree.ThreadSelection;
import com.zendeno.frontend.view.ExportRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class ThreadComparison extends TwoSnapshotComparisonType
{
    public static final String FIRST_THREAD_SELECTION_KEY = "firstThreadSelection";
    public static final String SECOND_THREAD_SELECTION_KEY = "secondThreadSelection";

    private ThreadGroupFilter threadSelectionOptions;
    private ViewParametersPage comparisonOptions;

    protected ThreadComparison( CpuComparison par ) {
        super( par );
    }

    protected void addSteps( List<WizardPage> steps )
    {
        super.addSteps( steps );

        // The filter page always gets false as its second argument, where ClassComparison passes
        // isMultiClassSelection(). createComparisonOptions is the subclass hook for the second
        // page.
        threadSelectionOptions = new ThreadGroupFilter( this, false );
        comparisonOptions = createComparisonOptions();
        steps.add( threadSelectionOptions );
        steps.add( comparisonOptions );
    }

    protected void fillPayload( ComparisonPayload payload )
    {
        super.fillPayload( payload );
        boolean sameThreadSelection = threadSelectionOptions.isSameSelection();
        // The casts require the filter to return ThreadSelection objects. Example: with the same
        // selection, only FIRST_THREAD_SELECTION_KEY is written, labelled "Thread selection". When
        // they differ, both keys are written, with " for snapshot 1" and " for snapshot 2"
        // appended.
        addSelectionEntry( payload, FIRST_THREAD_SELECTION_KEY, (ThreadSelection) threadSelectionOptions.getFirstSelection(), sameThreadSelection ? "" : " for snapshot 1" );
        if ( !sameThreadSelection )
        {
            addSelectionEntry( payload, SECOND_THREAD_SELECTION_KEY, (ThreadSelection) threadSelectionOptions.getSecondSelection(), " for snapshot 2" );
        }

        comparisonOptions.configure( payload );
    }

    public int getCapabilityFlags()
    {
        // ORs bit value 2 into the superclass flags, so for example 1 becomes 3; the memory
        // comparisons set bit value 1 instead.
        return 2 | super.getCapabilityFlags();
    }

    protected void addColumns( List<NameHolder> output )
    {
        super.addColumns( output );
        threadSelectionOptions.addColumns( output );
        comparisonOptions.addOptions( output );
    }

    public boolean restoreSettings( Properties props, ExportRequest.ExportFormat format )
    {
        // Restores the superclass settings, then the thread filter, then the parameters page; the
        // first false skips the remaining steps.
        return super.restoreSettings( props, format ) &&
                threadSelectionOptions.restoreSelection( props, format ) &&
                comparisonOptions.loadParameters( props, format );
    }

    private void addSelectionEntry( ComparisonPayload payload, String key, ThreadSelection selection, String nameSuffix )
    {
        // The icon is chosen from the selection's inner value, so a null selection here throws a
        // NullPointerException.
        payload.getEntries().put( key, new ComparisonProperty( "Thread selection" + nameSuffix, selection,
                ThreadListCellRenderer.getIconFor( selection.getSelection() ) ) );
    }

    protected abstract ViewParametersPage createComparisonOptions();

    public boolean isSelectionEnabled()
    {
        return true;
    }

    protected void onFirstSnapshot( SnapshotSession session )
    {
        super.onFirstSnapshot( session );
        threadSelectionOptions.setFirstThreads( getThreadInfos( session ) );
    }

    protected void onSecondSnapshot( SnapshotSession session )
    {
        super.onSecondSnapshot( session );
        threadSelectionOptions.setSecondThreads( getThreadInfos( session ) );
    }

    /**
     * Merges the session's thread infos first, then copies the ThreadInfo of each thread record,
     * in record order, into a new list. No records yield an empty list.
     */
    private List<ThreadInfo> getThreadInfos( SnapshotSession session )
    {
        List<ThreadInfo> result = new LinkedList<ThreadInfo>();
        session.mergeThreadInfos();
        for ( ThreadRecord threadRecord : session.getData().getThreadRecords() )
        {
            result.add( threadRecord.getThreadInfo() );
        }
        return result;
    }
}
