/*
 * Defines the CPU comparison wizard, named "CPU" both for the superclass and as its display name.
 * It offers a hot spot comparison and a call tree comparison, in that order, each built with this
 * wizard as its parent.
 */
package com.zendeno.frontend.comparison.profiling;

import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison4.ComparisonAction;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class CpuComparison extends ComparisonWizard
{
    private static final String CPU_TYPE_NAME = "CPU";


    public CpuComparison( ComparisonWindow parent, ComparisonAction action )
    {
        super( CPU_TYPE_NAME, parent, action );
    }

    public String getDisplayName()
    {
        return CPU_TYPE_NAME;
    }

    protected List<ComparisonType> getComparisonTypes()
    {
        List<ComparisonType> result = new ArrayList<ComparisonType>();
        result.add( new HotSpotComparison( this ) );
        result.add( new CallTreeComparison( this ) );
        return result;
    }

    protected String getChooserLabel()
    {
        // No chooser label is supplied; the value returned is null.
        return null;
    }
}
