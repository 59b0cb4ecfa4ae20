/*
 * Adds a graph type choice, AREA by default, on top of the timeline grid settings. Both overrides
 * run the superclass step first and then handle graphType, so its element follows the parent's.
 */
package com.zendeno.view.settings;

import com.zendeno.views.options.DifferentialMode;

import org.jdom2.Element;

public class GraphTypeSettings extends TimelineGridSettings {

  private static final String graphTypeKey = "graphType";

  private static final DifferentialMode defaultGraphType = DifferentialMode.AREA;

  private DifferentialMode graphType = defaultGraphType;

  public GraphTypeSettings(String identifier) {
    super(identifier);
  }

  public DifferentialMode getGraphType() {
    return graphType;
  }

  public void setGraphType(DifferentialMode graphType) {
    this.graphType = graphType;
  }

  @Override
  public void unwrapRoot(Element root) {
    super.unwrapRoot(root);
    writeEnumIfChanged(root, graphTypeKey, graphType, defaultGraphType);
  }

  @Override
  public void readSettings2(Element root) {
    super.readSettings2(root);
    // The current value is passed as the fallback, and the result is cast back to
    // DifferentialMode.
    graphType = (DifferentialMode)readEnum(root, graphTypeKey, graphType);
  }

}
