/*
 * Object filter editor offering every input mode except the null and non-null checks, built as the
 * complement of those two.
 */
package com.zendeno.frontend.filter.value;

import java.util.EnumSet;

public class ComparisonFilterPanel extends ObjectFilterEditor {

  public ComparisonFilterPanel(FilterHost filterHost) {
    super(filterHost);
  }

  @Override
  protected FilterInputType[] getModes() {
    return EnumSet.complementOf(EnumSet.of(FilterInputType.NULL, FilterInputType.NON_NULL)).toArray(new FilterInputType[0]);
  }
}
