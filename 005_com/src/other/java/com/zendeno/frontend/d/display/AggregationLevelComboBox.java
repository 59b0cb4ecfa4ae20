/*
 * Combo box of AggregationLevel values, named for lookup and drawn by AggregationLevelRenderer.
 * With the advanced flag it lists every value and defaults to METHOD. Without it, it lists the
 * selectable levels and defaults to CLASS. selectLevel turns an XML value into the selection.
 */
package com.zendeno.frontend.d.display;

import com.zendeno.cli.CommandLine;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComboBox;

public class AggregationLevelComboBox extends JComboBox<AggregationLevel> {

    // the component name
    public static final String AGGREGATION_NAME = "aggregation";
    public static final String LEVEL_PROPERTY = "aggregationLevel";

    public AggregationLevelComboBox(boolean showAdvancedChoices) {
        this(showAdvancedChoices, false);
    }

    public AggregationLevelComboBox(boolean showAdvancedChoices, boolean showSpringChoice) {
        super(showAdvancedChoices ? AggregationLevel.values() : AggregationLevel.selectableLevels());
        setName(AGGREGATION_NAME);
        setRenderer(new AggregationLevelRenderer());
        setSelectedItem(showAdvancedChoices ? AggregationLevel.METHOD : AggregationLevel.CLASS);

        // JEE_SPRING is dropped only when both flags are false. If the level is not in the list,
        // the removal changes nothing.
        if (showAdvancedChoices == false && showSpringChoice == false)
        	removeItem(AggregationLevel.JEE_SPRING);
    }

    public AggregationLevel getSelectedLevel() {
        return (AggregationLevel) getSelectedItem();
    }

    public boolean selectLevel(String aggregation) {
        AggregationLevel level = AggregationLevel.fromXmlValue(aggregation);
        // An unknown value prints a console error, leaves the current selection unchanged and
        // returns false.
        if (level == null) {
            CommandLine.printError(FrontendMessages.getMessage("aggregation.level.0.invalid.console", new Object[]{aggregation}));
            return false;
        } else {
            setSelectedItem(level);
            return true;
        }
    }
}
