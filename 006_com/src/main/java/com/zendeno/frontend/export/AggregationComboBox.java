/*
 * Combo box for choosing a GroupingType, shown through AggregationListCellRenderer and read back
 * with getSelectedLevel. The constructor flag picks both the item list and the default selection.
 * selectLevelByName selects a level by its key, and setJ2eeEnabled adds or removes the
 * J2EE_COMPONENTS item.
 */
package com.zendeno.frontend.export;

import javax.swing.JComboBox;

import com.zendeno.core.comm.command.GroupingType;

public class AggregationComboBox extends JComboBox {

  /**
   * Tracks whether J2EE_COMPONENTS is meant to be in the list; it starts as true.
   */
  private boolean j2eeEnabled;

  /**
   * Creates a new instance of ComboBox for selecting a GroupingType and sets the AggregationListCellRenderer to present the GroupingTypes. 
   */
  public AggregationComboBox(boolean showInstructions) {
    // With showInstructions the list holds every constant from values() and METHOD is preselected;
    // otherwise it holds GroupingType.getValues() and CLASS is preselected.
    super(showInstructions ? GroupingType.values() 
                                      : GroupingType.getValues());
    j2eeEnabled = true;
    setName("aggregation");
    setRenderer(new AggregationListCellRenderer());
    setSelectedItem(showInstructions ? GroupingType.METHOD
                                     : GroupingType.CLASS);
  }
  
  public GroupingType getSelectedLevel() {
    return (GroupingType) getSelectedItem();
  }
  
  /**
   * Returns false and leaves the selection unchanged when fromKey finds no level for the name.
   */
  public boolean selectLevelByName(String name) {
    GroupingType aggregationLevel = GroupingType.fromKey(name);
    
    if (aggregationLevel == null) {
      System.err.println("Could not find aggregation level with name \"" + name + "\"");
      return false;      
    }
    setSelectedItem(aggregationLevel);
    return true;
  }

  public void setJ2eeEnabled(boolean enabled) {
    // Items change only when the flag actually flips, so repeated calls with the same value never
    // add a duplicate or remove the item twice.
    if (enabled && !j2eeEnabled) {
      addItem(GroupingType.J2EE_COMPONENTS);
    } else if (!enabled && j2eeEnabled) {
      removeItem(GroupingType.J2EE_COMPONENTS);
    }
    
    j2eeEnabled = enabled;
  }
}
