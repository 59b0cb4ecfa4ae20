/*
 * Named group of legend entries, kept in insertion order. addEntry returns the section so calls
 * can be chained, and getEntries returns the list itself, which TreeLegendDialog turns into rows.
 */
package com.zendeno.frontend.treelegend;

import java.util.ArrayList;
import java.util.List;

public class LegendSection {
  private String name;
  private List<LegendEntry> entries = new ArrayList<>();

  public LegendSection(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public List<LegendEntry> getEntries() {
    return entries;
  }

  public LegendSection addEntry(LegendEntry entry) {
    this.entries.add(entry);
    return this;
  }

  @Override
  public String toString() {
    return "TreeLegendSection{" +
           "name='" + name + '\'' +
           ", entries=" + entries +
           '}';
  }
}
