/*
 * Converts a view filter from the call tree UI into a probe filter. It passes the scope through
 * and maps the text filter's pattern, match type and flags; a null view filter becomes
 * ProbeFilter.NONE.
 */
package com.zendeno.frontend.calltree.payload;

import com.welneria.framework.filter.TextFilter;
import com.zendeno.agent.probe.filter.FilterMatchType;
import com.zendeno.agent.probe.filter.ProbeFilter;
import com.zendeno.frontend.views.calltree.ViewFilter;

public class ProbeFilters {
  public static ProbeFilter toProbeFilter(ViewFilter filter) {
    if (filter == null) {
      return ProbeFilter.NONE;
    }
    TextFilter pf = filter.getTextFilter();
    return new ProbeFilter(filter.getScope(), pf.getPattern(), toMatchType(pf.getMatchType()), pf.getFlags());
  }

  private static FilterMatchType toMatchType(TextFilter.MatchType type) {
    // Each type maps to its same-named counterpart, except that REGEX maps to REGEXP. EQUALS and
    // any unlisted value reach the final EQUALS return.
    switch (type) {
      case CONTAINS:
        return FilterMatchType.CONTAINS;
      case STARTS_WITH:
        return FilterMatchType.STARTS_WITH;
      case ENDS_WITH:
        return FilterMatchType.ENDS_WITH;
      case WILDCARD:
        return FilterMatchType.WILDCARD;
      case REGEX:
        return FilterMatchType.REGEXP;
      case EQUALS:
    }
    return FilterMatchType.EQUALS;
  }
}
