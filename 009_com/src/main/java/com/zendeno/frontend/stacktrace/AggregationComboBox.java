/*
 * Combo box for choosing an AggregationLevel, drawn by AggregationCellRenderer. A level can be
 * picked by the user or by name from command-line input.
 */
package com.zendeno.frontend.stacktrace;

import com.zendeno.cli.CliParser;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComboBox;

public class AggregationComboBox extends JComboBox<AggregationLevel> {
  public static final String LEVEL_PROPERTY = "aggregationLevel";
  public static final String AGGREGATION_PROPERTY = "aggregation";

  public AggregationComboBox(boolean anAllowMethod) {
    this(anAllowMethod, false);
  }

  public AggregationComboBox(boolean anAllowMethod, boolean isJeeSupported) {
    // Without method aggregation the items come from withoutMethod(), and CLASS becomes the
    // default selection instead of METHOD.
    super(anAllowMethod ? AggregationLevel.values() : AggregationLevel.withoutMethod());

    setName(AGGREGATION_PROPERTY);

    setRenderer(new AggregationCellRenderer());
    setSelectedItem(anAllowMethod ? AggregationLevel.METHOD : AggregationLevel.CLASS);

    // JEE_SPRING is dropped only when both method aggregation and JEE support are off. It is
    // removed after CLASS is selected, so the selection stays valid.
    if (!anAllowMethod && !isJeeSupported) {
      removeItem(AggregationLevel.JEE_SPRING);
    }
  }

  public AggregationLevel getLevel() {
    return (AggregationLevel)getSelectedItem();
  }

  /**
   * When fromName does not recognise the name, this prints a console error, returns false and
   * leaves the selection unchanged.
   */
  public boolean selectLevelByName(String aLevelName) {
    AggregationLevel level = AggregationLevel.fromName(aLevelName);
    if (level == null) {
      CliParser.printError(FrontendMessages.getMessage("aggregation.level.0.invalid.console", aLevelName));
      return false;
    }

    setSelectedItem(level);
    return true;
  }
}
