/*
 * Wizard page where the user picks whether the objects comparison covers all objects or only
 * recorded objects, using a radio group over the ObjectScope values. The choice is written into
 * the result payload under OBJECT_SCOPE_KEY and restored from properties under "objects". On
 * validation the choice is pushed to the owning ObjectsComparison, so liveness options are enabled
 * only for recorded objects. layoutComponents relies on scopeSelector having been created in
 * initializeControls.
 */
package com.zendeno.frontend.allocations;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.chart.options.ObjectScope;
import com.zendeno.frontend.comparison.view.ComparisonPayload;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.comparison2.WizardPage;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.detail.NameHolder;

import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Properties;

import javax.swing.JRadioButton;

public class ObjectScopeOptions extends WizardPage
{
    public static final String OBJECT_SCOPE_KEY = "objectScope";
    private static final String className = ( ObjectScopeOptions.class.getName() );
    private static final String OBJECTS_KEY = "objects";

    /**
     * Assigned in initializeControls. Every other method reads it, so none of them can run before
     * the controls exist.
     */
    private EnumRadioGroup<ObjectScope> scopeSelector;

    public ObjectScopeOptions( ComparisonType parent ) {
        super( parent, className );
        initialize();
    }

    public String getPageName()
    {
        return "Recording type";
    }

    public void addResultEntries( ComparisonPayload payload )
    {
        // Records the selected ObjectScope under OBJECT_SCOPE_KEY with the display label
        // "Objects".
        payload.getEntries().put( OBJECT_SCOPE_KEY, new ComparisonProperty( "Objects", scopeSelector.getSelectedValue() ) );
    }

    public boolean restoreSettings( Properties props, ExportRequest.ExportFormat format )
    {
        // A missing "objects" property reaches ObjectScope.fromKey as null. An unknown key is
        // logged to stderr and returns false, which stops the restore chain in ObjectsComparison
        // before the aggregation parameters load.
        String objectsKey = props.getProperty( OBJECTS_KEY, null );
        ObjectScope scope = ObjectScope.fromKey( objectsKey );
        if ( scope == null )
        {
            System.err.println( "Cound not find object scope with name \"" + objectsKey + "\"" );
            return false;
        }
        scopeSelector.selectKey( scope );
        return true;
    }

    public void addColumns( List<NameHolder> output )
    {
        // Describes the exportable "objects" setting; its allowed values are all ObjectScope
        // values, joined by BaseGraphPanel.joinPipeSeparated.
        output.add( new NameHolder( OBJECTS_KEY, BaseGraphPanel.joinPipeSeparated( ObjectScope.values() ),
                "Compare all objects (JVMTI only) or recorded objects. The default is all objects." ) );
    }

    /**
     * Before the superclass check, tells the parent whether RECORDED_OBJECTS is selected. That
     * enables or disables liveness on the aggregation page, and disabling also resets the liveness
     * box to index 0. The cast needs the owning type to be an ObjectsComparison, which holds when
     * ObjectsComparison.addSteps creates this page.
     */
    public boolean validatePage()
    {
        ( (ObjectsComparison) getComparisonType() ).setLivenessEnabled( scopeSelector.isKeySelected( ObjectScope.RECORDED_OBJECTS ) );
        return super.validatePage();
    }

    protected void initializeControls()
    {
        super.initializeControls();
        scopeSelector = new EnumRadioGroup<ObjectScope>( ObjectScope.values() );
    }

    protected void layoutComponents( GridBagConstraints constraints )
    {
        addRadioOption( scopeSelector.getButton( ObjectScope.ALL_OBJECTS ),
                "Compares all allocated objects regardless of what objects were recorded. " +
                        "This option only works if both snapshots were recorded with JVMTI (Java >= 1.5).", constraints );
        addRadioOption( scopeSelector.getButton( ObjectScope.RECORDED_OBJECTS ),
                "Compares all recorded objects. " +
                        "This option only produces meaningful results if allocation recording was switched at some point on in both snapshots.",
                constraints );
    }

    /**
     * Places the button on the current row and its description on the next row, indented by
     * INDENT_WIDTH with a zero top inset. Afterwards the indent is undone and the top inset is set
     * to 5. Example: with gridy 3 and left inset 10, the button goes on row 3, and the description
     * goes on row 4 at left 10+INDENT_WIDTH. The left inset is then back at 10, and gridy stays
     * advanced by one.
     */
    private void addRadioOption( JRadioButton button, String desc, GridBagConstraints constraints )
    {
        add( button, constraints );
        constraints.gridy = constraints.gridy + 1;
        constraints.insets.left = constraints.insets.left + INDENT_WIDTH;
        constraints.insets.top = 0;
        addDescription( desc, constraints );
        constraints.insets.top = 5;
        constraints.insets.left = constraints.insets.left - INDENT_WIDTH;
    }

    protected String getHelpText()
    {
        return "Choose the recording type of the objects";
    }
}
