/*
 * Top-level legend made of an ordered list of sections, built with chained addSection calls.
 * TreeLegendDialog.refresh compares legends by identity to decide whether to rebuild its rows.
 */
package com.zendeno.frontend.treelegend;

import java.util.ArrayList;
import java.util.List;

public class TreeLegend {
  private List<LegendSection> sections = new ArrayList<>();

  public List<LegendSection> getSections() {
    return sections;
  }

  public TreeLegend addSection(LegendSection section) {
    sections.add(section);
    return this;
  }

  @Override
  public String toString() {
    return "TreeLegend{" +
           "sections=" + sections +
           '}';
  }
}
