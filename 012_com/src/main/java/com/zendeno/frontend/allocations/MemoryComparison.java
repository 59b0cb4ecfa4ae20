/*
 * Defines the memory comparison wizard, named "Memory" both in the superclass constructor and as
 * its display name. It offers three comparison types, each built with this wizard as its parent.
 */
package com.zendeno.frontend.allocations;

import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison4.ComparisonAction;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class MemoryComparison extends ComparisonWizard
{
    private static final String MEMORY_NAME = "Memory";

    public MemoryComparison( ComparisonWindow parent, ComparisonAction action )
    {
        super( MEMORY_NAME, parent, action );
    }

    public String getDisplayName()
    {
        return MEMORY_NAME;
    }

    protected List<ComparisonType> getComparisonTypes()
    {
        // A new list is built on every call, in a fixed order: objects, then allocation hot spots,
        // then allocation tree.
        List<ComparisonType> result = new ArrayList<ComparisonType>();
        result.add( new ObjectsComparison( this ) );
        result.add( new AllocationHotSpotComparison( this ) );
        result.add( new AllocationTreeComparison( this ) );
        return result;
    }

    protected String getChooserLabel()
    {
        // No chooser label is supplied; the value returned is null.
        return null;
    }
}
