/*
 * Object filter editor that offers every input mode. The non-null and null radio buttons go first,
 * each on its own full-width row, ahead of the rows the base class adds.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.EnumRadioButtonGroup;

public class NullableFilterPanel extends ObjectFilterEditor {

  public NullableFilterPanel(FilterHost filterHost) {
    super(filterHost);
  }

  @Override
  protected FilterInputType[] getModes() {
    return FilterInputType.values();
  }

  @Override
  protected void addRows() {
    EnumRadioButtonGroup<FilterInputType> modeGroup = getModeGroup();
    add(modeGroup.getButton(FilterInputType.NON_NULL), "spanx");
    add(modeGroup.getButton(FilterInputType.NULL), "spanx");

    super.addRows();
  }

}
