/*
 * Wizard page holding an aggregation-level combo box and a liveness combo box. configure writes
 * the chosen level into the comparison payload, and adds the liveness mode only while liveness is
 * enabled. loadParameters restores both boxes from the "aggregation" and "liveness" properties
 * after the superclass parameters have loaded. Owners can switch the liveness choice off through
 * setLivenessEnabled, and subclasses change the defaults and option lists through the overridable
 * hooks.
 */
package com.zendeno.frontend.allocations;

import com.zendeno.core.comm.message.AggregationSettings;
import com.zendeno.core.comm.message.LivenessType;
import com.zendeno.frontend.comparison.view.ComparisonPayload;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.comparison2.ViewParametersPage;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.view.aggregation.LivenessComboBox;
import com.zendeno.frontend.detail.AggregationLevelComboBox;
import com.zendeno.frontend.detail.NameHolder;

import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Properties;

public class AggregationOptions extends ViewParametersPage
{
    public static final String LIVENESS_TYPE_KEY = "livenessType";

    private AggregationLevelComboBox aggregationSelector;
    private LivenessComboBox livenessSelector;
    /**
     * Starts as true whatever defaultLivenessEnabled returns; only setLivenessEnabled changes it.
     */
    private boolean livenessEnabled = true;

    public AggregationOptions( ComparisonType par )
    {
        super( par );
    }

    protected void initializeControls()
    {
        super.initializeControls();
        // The defaultLivenessEnabled hook is read here, when the controls are created. An override
        // such as ObjectAggregationOptions returning false therefore shapes the aggregation box.
        aggregationSelector = new AggregationLevelComboBox( defaultLivenessEnabled() );
        livenessSelector = new LivenessComboBox();
    }

    public void setLivenessEnabled( boolean enabled )
    {
        livenessEnabled = enabled;
        // Reads the box through the protected getter, so a subclass can supply another box.
        // Disabling forces index 0; enabling keeps the current selection.
        LivenessComboBox comboBox = getLivenessSelector();
        comboBox.setEnabled( enabled );
        if ( !enabled )
        {
            comboBox.setSelectedIndex( 0 );
        }
    }

    public void configure( ComparisonPayload payload )
    {
        payload.getEntries().put( "aggregationLevel", new ComparisonProperty( "Aggregation", aggregationSelector.getSelectedLevel() ) );
        if ( livenessEnabled )
        {
            payload.getEntries().put( LIVENESS_TYPE_KEY, new ComparisonProperty( "Liveness type", livenessSelector.getSelectedMode() ) );
        }
    }

    protected LivenessComboBox getLivenessSelector()
    {
        return livenessSelector;
    }

    protected void layoutComponents( GridBagConstraints constraints )
    {
        super.layoutComponents( constraints );
        addLabeledRow( "Aggregation level", aggregationSelector, constraints );
        addLabeledRow( "Liveness mode", livenessSelector, constraints );
    }

    public void addOptions( List<NameHolder> output )
    {
        super.addOptions( output );
        output.add( BaseGraphPanel.LIVENESS_OPTION );
    }

    public boolean loadParameters( Properties props, ExportRequest.ExportFormat format )
    {
        if ( !super.loadParameters( props, format ) )
        {
            return false;
        }

        // Each property is read with a null default, so a missing one reaches fromKey as null. An
        // unknown key logs to stderr and returns false. Aggregation is applied before liveness, so
        // a bad liveness key still leaves the new aggregation level selected.
        String aggLevelKey = props.getProperty( "aggregation", null );
        AggregationSettings aggLevel = AggregationSettings.fromKey( aggLevelKey );
        if ( aggLevel == null )
        {
            System.err.println( "Cound not find aggregation level with name \"" + aggLevelKey + "\"" );
            return false;
        }
        aggregationSelector.setSelectedItem( aggLevel );

        String livenessKey = props.getProperty( "liveness", null );
        LivenessType livenessType = LivenessType.fromKey( livenessKey );
        if ( livenessType == null )
        {
            System.err.println( "Cound not find liveness mode with name \"" + livenessKey + "\"" );
            return false;
        }
        // The liveness box is set even while liveness is disabled; configure still leaves the
        // liveness entry out in that case.
        livenessSelector.setSelectedItem( livenessType );

        return true;
    }

    protected boolean defaultLivenessEnabled()
    {
        return true;
    }
}
