package com.zendeno.frontend.stacktrace;

import com.zendeno.cli.CliParser;
import com.zendeno.core.source.aggregation.NameFormat;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComboBox;

public class AggregationComboBox extends JComboBox<NameFormat> {
  public static final String LEVEL_PROPERTY = "aggregationLevel";
  public static final String AGGREGATION_PROPERTY = "aggregation";

  public AggregationComboBox(boolean anAllowMethod) {
    this(anAllowMethod, false);
  }

  /**
   * Without methods, the default selection is CLASS. The JEE/Spring level is only removed when
   * both methods and JEE support are off.
   */
  public AggregationComboBox(boolean anAllowMethod, boolean isJeeSupported) {
    super(anAllowMethod ? NameFormat.values() : NameFormat.withoutMethod());

    setName(AGGREGATION_PROPERTY);

    setRenderer(new AggregationCellRenderer());
    setSelectedItem(anAllowMethod ? NameFormat.METHOD : NameFormat.CLASS);

    if (!anAllowMethod && !isJeeSupported) {
      removeItem(NameFormat.JEE_SPRING);
    }
  }

  public NameFormat getLevel() {
    return (NameFormat)getSelectedItem();
  }

  /**
   * An unknown name prints an error to the console and leaves the selection unchanged.
   */
  public boolean selectLevelByName(String aLevelName) {
    NameFormat level = NameFormat.fromName(aLevelName);
    if (level == null) {
      CliParser.printError(FrontendMessages.getMessage("aggregation.level.0.invalid.console", aLevelName));
      return false;
    }

    setSelectedItem(level);
    return true;
  }
}
