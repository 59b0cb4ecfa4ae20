/*
 * Aggregation options used by the objects comparison. The aggregation-level box is built with the
 * liveness default off, and the class aggregation option is listed after the base options.
 */
package com.zendeno.frontend.allocations;

import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.detail.NameHolder;

import java.util.List;

public class ObjectAggregationOptions extends AggregationOptions
{
    public ObjectAggregationOptions( ComparisonType parent ) {
        super( parent );
    }

    protected boolean defaultLivenessEnabled()
    {
        return false;
    }

    public void addOptions( List<NameHolder> output )
    {
        super.addOptions( output );
        output.add( BaseGraphPanel.AGGREGATION_CLASSES_OPTION );
    }
}
