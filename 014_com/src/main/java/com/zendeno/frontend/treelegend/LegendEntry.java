/*
 * Holds the data for one legend row: a lookup value matched against highlighted tree values, a
 * label or icon to display, a title, a tooltip and a sort order. The two factories build an entry
 * from an icon or from a label and use the same object as the value, and the withX setters change
 * this instance and return it so calls can be chained.
 */
package com.zendeno.frontend.treelegend;

import javax.swing.Icon;

public class LegendEntry {
  private Object value;
  private String label;
  private Icon icon;
  private String title;
  private String tooltip;
  /**
   * Sort key within a section, 0 unless withOrder is called, so entries left at the default tie
   * and fall back to the superclass comparison in LegendRow.
   */
  private int order;

  public static LegendEntry ofIcon(Icon icon, String title, String tooltip) {
    return new LegendEntry(icon, title, tooltip).withIcon(icon);
  }

  public static LegendEntry ofText(String label, String title, String tooltip) {
    return new LegendEntry(label, title, tooltip).withLabel(label);
  }

  /**
   * A value that implements LegendValueSource is swapped for its legend value, so highlighting
   * compares against that object and not against the icon or label.
   */
  private LegendEntry(Object value, String title, String tooltip) {
    if (value instanceof LegendValueSource){
      this.value = ((LegendValueSource) value).getLegendValue();
    } else {
      this.value = value;
    }
    this.title = title;
    this.tooltip = tooltip;
  }

  public Object getValue() {
    return value;
  }

  public LegendEntry withValue(Object value) {
    this.value = value;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public String getTooltip() {
    return tooltip;
  }

  public LegendEntry withLabel(String label) {
    this.label = label;
    return this;
  }

  public String getLabel() {
    return label;
  }

  public Icon getIcon() {
    return icon;
  }

  public LegendEntry withIcon(Icon icon) {
    this.icon = icon;
    return this;
  }

  public int getOrder() {
    return order;
  }

  public LegendEntry withOrder(int order) {
    this.order = order;
    return this;
  }
}
