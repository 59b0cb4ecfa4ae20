/*
 * Turns the state of a view filter panel into a `FilterSpec`: the filter text, case sensitivity,
 * exclude flag and match type. A null panel gives `FilterSpec.EMPTY`.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.agent.probe.filter.FilterSpec;
import com.zendeno.agent.probe.filter.MatchType;
import com.zendeno.frontend.d.display.ViewFilterPanel;

public class FilterConverter {
  public static FilterSpec convert(ViewFilterPanel viewFilterPanel) {
    if (viewFilterPanel == null) {
      return FilterSpec.EMPTY;
    }
    FilterOptions filterOptions = viewFilterPanel.getSelectedFilter();
    return new FilterSpec(viewFilterPanel.getFilterText(), filterOptions.isCaseSensitive(), FilterConverter.toMatchType(filterOptions.getMatchMode()), filterOptions.isExclude());
  }

  private static MatchType toMatchType(FilterOptions.MatchMode matchMode) {
    // Modes map one to one except `REGEX`, which becomes `REGEXP`; any mode not listed falls
    // through to `EQUALS`.
    switch (matchMode) {
      case CONTAINS: {
        return MatchType.CONTAINS;
      }
      case STARTS_WITH: {
        return MatchType.STARTS_WITH;
      }
      case ENDS_WITH: {
        return MatchType.ENDS_WITH;
      }
      case WILDCARD: {
        return MatchType.WILDCARD;
      }
      case REGEX: {
        return MatchType.REGEXP;
      }
    }
    return MatchType.EQUALS;
  }
}
