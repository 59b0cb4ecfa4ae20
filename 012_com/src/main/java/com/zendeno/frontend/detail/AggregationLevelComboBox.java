/*
 * Lists aggregation levels in a combo box; the showMethods flag picks both the item set and the
 * default choice, and each entry is drawn through AggregationLevelRenderer.
 */
package com.zendeno.frontend.detail;

import com.zendeno.core.comm.message.AggregationSettings;

import javax.swing.JComboBox;

public class AggregationLevelComboBox extends JComboBox {
  // --- CONSTRUCTORS ---------------------------------------

  public AggregationLevelComboBox(boolean showMethods) {
    // When showMethods is true, every level from values() is listed and METHOD is preselected.
    // Otherwise only getSubset() is listed and CLASS is preselected.
    super(showMethods ? AggregationSettings.values() : AggregationSettings.getSubset());
    setRenderer(new AggregationLevelRenderer());
    setSelectedItem(showMethods ? AggregationSettings.METHOD : AggregationSettings.CLASS);
  }

  // --- PUBLIC METHODS ---------------------------------------


  public AggregationSettings getSelectedLevel() {
    return (AggregationSettings) getSelectedItem();
  }

    /**
     * @param name
     * @return false if no aggregation level with the given name was found
     */
  public boolean selectLevelByName(String name) {
    // fromKey returns null for an unknown name. The selection is then left as it was, and the
    // failure is written to standard error.
    AggregationSettings level = AggregationSettings.fromKey(name);
      if (level == null) {
          System.err.println("Cound not find aggregation level with name \"" + name + "\"");
          return false;
      }
      setSelectedItem(level);
      return true;
    }
}
