/*
 * Extends the aggregation options page with a filtered-classes combo box, shown as an extra
 * labelled row. configure writes the box's handling choice under FILTERED_CLASSES_KEY after the
 * base entries. Two more export options are listed after the base ones. The box is restored from
 * the "filteredclasses" property only after the base parameters have loaded successfully.
 */
package com.zendeno.frontend.allocations;

import com.zendeno.frontend.comparison.view.ComparisonPayload;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.aggregation.FilteredClassesBox;
import com.zendeno.frontend.detail.NameHolder;

import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Properties;

public class FilteredClassesOptions extends AggregationOptions
{
    public static final String FILTERED_CLASSES_KEY = "filteredClasses";
    /**
     * Created in initializeControls after the superclass controls. configure, loadParameters and
     * layoutComponents all depend on it existing.
     */
    private FilteredClassesBox filter;

    public FilteredClassesOptions( ComparisonType par ) {
        super( par );
    }

    public void configure( ComparisonPayload payload )
    {
        super.configure( payload );
        payload.getEntries().put( FILTERED_CLASSES_KEY, new ComparisonProperty( "Filtered classes", filter.getSelectedHandling() ) );
    }

    public void addOptions( List<NameHolder> output )
    {
        super.addOptions( output );
        output.add( BaseGraphPanel.AGGREGATION_METHODS_OPTION );
        output.add( FilteredClassesBox.FILTERED_CLASSES_PROPERTY );
    }

    public boolean loadParameters( Properties props, ExportRequest.ExportFormat format )
    {
        if ( !super.loadParameters( props, format ) )
        {
            return false;
        }

        // A missing property reaches selectByName as null. A false result aborts loading, but the
        // aggregation and liveness choices already set by the superclass stay selected.
        String filtered = props.getProperty( "filteredclasses", null );
        if ( !filter.selectByName( filtered ) )
        {
            return false;
        }

        return true;
    }

    protected void initializeControls()
    {
        super.initializeControls();
        filter = new FilteredClassesBox();
    }

    protected void layoutComponents( GridBagConstraints constraints )
    {
        super.layoutComponents( constraints );
        addLabeledRow( "Filtered classes", filter, constraints );
    }
}
