/*
 * Shared base for memory comparisons that work on a chosen set of classes from two snapshots.
 * addSteps appends a class-selection page and a subclass-supplied options page after the
 * superclass steps. When each snapshot is opened, its class infos are loaded into the selection
 * page. fillPayload records one class filter, or two when the snapshots use different selections,
 * followed by the options. Export columns and restored settings follow the same superclass,
 * selection, options order, and every method here needs addSteps to have assigned both page
 * fields.
 */
package com.zendeno.frontend.allocations;

import com.zendeno.core.comm.messages.ContextHolder;
import com.zendeno.core.comm.message.ClassFilter;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.view.ComparisonPayload;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison2.TwoSnapshotComparisonType;
import com.zendeno.frontend.comparison2.WizardPage;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.view.ExportRequest;

import java.util.List;
import java.util.Properties;

public abstract class ClassComparison extends TwoSnapshotComparisonType
{
    public static final String FIRST_CLASS_SELECTION_KEY = "firstClassSelection";
    public static final String SECOND_CLASS_SELECTION_KEY = "secondClassSelection";

    private AllocationFilterPanel classSelection;
    private AggregationOptions classOptions;

    protected ClassComparison( MemoryComparison par )
    {
        super( par );
    }

    protected void addSteps( List<WizardPage> steps )
    {
        super.addSteps( steps );

        // isMultiClassSelection is read at this point, so an override decides the selection mode
        // when the steps are built; the default allows several classes.
        classSelection = new AllocationFilterPanel( this, isMultiClassSelection() );
        classOptions = createSelectionOptions();
        steps.add( classSelection );
        steps.add( classOptions );
    }

    protected abstract AggregationOptions createSelectionOptions();

    protected boolean isMultiClassSelection()
    {
        return true;
    }

    protected void fillPayload( ComparisonPayload payload )
    {
        super.fillPayload( payload );
        // With the same selection for both snapshots, only FIRST_CLASS_SELECTION_KEY is written,
        // labelled "Class selection". Otherwise it is labelled " for snapshot 1", and
        // SECOND_CLASS_SELECTION_KEY is added from currentSelectionFilter with " for snapshot 2".
        boolean sameSelection = classSelection.isSameSelection();
        addSelectionEntry( payload, FIRST_CLASS_SELECTION_KEY, classSelection.currentFilter(), sameSelection ? "" : " for snapshot 1" );
        if ( !sameSelection )
        {
            addSelectionEntry( payload, SECOND_CLASS_SELECTION_KEY, classSelection.currentSelectionFilter(), " for snapshot 2" );
        }

        classOptions.configure( payload );
    }

    public int getCapabilityFlags()
    {
        // ORs bit value 1 into the superclass flags. For example, 4 becomes 5, and a value that
        // already has bit 1 set is unchanged.
        return 1 | super.getCapabilityFlags();
    }

    protected void addColumns( List<NameHolder> output )
    {
        super.addColumns( output );
        classSelection.addColumns( output );
        classOptions.addOptions( output );
    }

    public boolean restoreSettings( Properties props, ExportRequest.ExportFormat format )
    {
        // The short-circuit && restores the superclass settings, then the class selection, then
        // the options; the first false skips the rest.
        return super.restoreSettings( props, format ) &&
                classSelection.restoreSelection( props, format ) &&
                classOptions.loadParameters( props, format );
    }

    private void addSelectionEntry( ComparisonPayload payload, String key, ClassFilter selection, String nameSuffix )
    {
        payload.getEntries().put( key, new ComparisonProperty( "Class selection" + nameSuffix, selection ) );
    }

    public boolean requiresDistinct()
    {
        return true;
    }

    public boolean isSelectionEnabled()
    {
        return true;
    }

    protected void onFirstSnapshot( SnapshotSession session )
    {
        super.onFirstSnapshot( session );
        classSelection.setFirstClasses( getSelectedClasses( session ) );
    }

    protected void onSecondSnapshot( SnapshotSession session )
    {
        super.onSecondSnapshot( session );
        classSelection.setSecondClasses( getSelectedClasses( session ) );
    }

    private ContextHolder getSelectedClasses( SnapshotSession session )
    {
        // Called once per snapshot from the two snapshot hooks. requestDetails is invoked on the
        // session before its class infos are read.
        session.requestDetails();
        return session.getClassInfos();
    }
}
