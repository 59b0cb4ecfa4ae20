/*
 * Memory comparison of object counts between two snapshots. Its wizard adds a scope page and an
 * aggregation page after the superclass steps. The scope page's validation calls
 * setLivenessEnabled here, which forwards the flag so liveness is offered only for recorded
 * objects. fillPayload, addColumns and restoreSettings each visit the superclass, then the scope
 * page, then the aggregation page. The result is shown in the memory view class of the same simple
 * name.
 */
package com.zendeno.frontend.allocations;

import com.zendeno.frontend.comparison.view.ComparisonPayload;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.comparison2.TwoSnapshotComparisonType;
import com.zendeno.frontend.comparison2.WizardPage;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.view.ExportRequest;

import java.util.List;
import java.util.Properties;

public class ObjectsComparison extends TwoSnapshotComparisonType
{
    /**
     * Both fields are null until addSteps assigns them, so setLivenessEnabled and the other
     * delegating methods need it to have run.
     */
    private ObjectScopeOptions scopeOptions;
    private ObjectAggregationOptions aggregationOptions;

    public ObjectsComparison( MemoryComparison par )
    {
        super( par );
    }

    public String getDisplayName()
    {
        return "Objects comparison";
    }

    public String getShortName()
    {
        return "Objects";
    }

    public String getDescription()
    {
        return "Calculates a comparison of the numbers of all allocated or recorded objects between two snapshots. " +
                "Use this comparison for an overview of the changes between two runs.";
    }

    public boolean requiresDistinct()
    {
        return true;
    }

    protected void fillPayload( ComparisonPayload payload )
    {
        super.fillPayload( payload );
        scopeOptions.addResultEntries( payload );
        aggregationOptions.configure( payload );
    }

    public void setLivenessEnabled( boolean isRecordedObjects )
    {
        // Called from ObjectScopeOptions.validatePage with true only when RECORDED_OBJECTS is
        // selected. Passing false also resets the liveness box to its first entry.
        aggregationOptions.setLivenessEnabled( isRecordedObjects );
    }

    public boolean isSelectionEnabled()
    {
        return false;
    }

    protected void addSteps( List<WizardPage> steps )
    {
        super.addSteps( steps );

        scopeOptions = new ObjectScopeOptions( this );
        aggregationOptions = new ObjectAggregationOptions( this );
        steps.add( scopeOptions );
        steps.add( aggregationOptions );
    }

    protected ComparisonTab createComparisonResult( ComparisonPayload payload )
    {
        // Written with its full package name because the view class shares this class's simple
        // name.
        return new com.zendeno.frontend.comparison.view.memory.ObjectsComparison( payload, getContext() );
    }

    public int getCapabilityFlags()
    {
        // Sets bit value 1 on the superclass flags, the same bit ClassComparison sets.
        return 1 | super.getCapabilityFlags();
    }

    public boolean restoreSettings( Properties props, ExportRequest.ExportFormat format )
    {
        // Stops at the first false, so an unknown object scope keeps the aggregation parameters
        // from loading.
        return super.restoreSettings( props, format ) &&
                scopeOptions.restoreSettings( props, format ) &&
                aggregationOptions.loadParameters( props, format );
    }

    protected void addColumns( List<NameHolder> output )
    {
        super.addColumns( output );
        scopeOptions.addColumns( output );
        aggregationOptions.addOptions( output );
    }
}
