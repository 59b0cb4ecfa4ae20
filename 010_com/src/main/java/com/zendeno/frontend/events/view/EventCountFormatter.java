/*
 * Builds the event-count text for summary labels from message templates, showing the visible count
 * or, when filtered, the total and visible counts, plus an optional "with data" part.
 */
package com.zendeno.frontend.events.view;

import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

public class EventCountFormatter {

  public static String formatCountWithData(long totalCount, long totalCountInTimeRange,
      long totalWithDataInTimeRange, boolean filtered) {
    // The visible count adds both figures; for 40 and 10 it is 50, and the suffix then reports
    // only the 40.
    final long visibleCount = totalCountInTimeRange + totalWithDataInTimeRange;
    String result = formatCount(totalCount, visibleCount, filtered);
    if (totalWithDataInTimeRange != 0) {
      result = result + " (" + CommonViewsMessages.getString("0.with.data", totalCountInTimeRange) + ")";
    }
    return result;
  }

  public static String formatCount(long totalCount, long visibleCount, boolean filtered) {
    // A filtered view names both the total and the visible count; an unfiltered one names only the
    // visible count.
    if (filtered) {
      return CommonViewsMessages.getString("0.of.1.events", totalCount, visibleCount);
    } else {
      return CommonViewsMessages.getString("0.events", visibleCount);
    }
  }

}
