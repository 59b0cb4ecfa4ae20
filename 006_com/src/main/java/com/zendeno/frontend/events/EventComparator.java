/*
 * Orders probe events for sorting, first by a rank taken from the event type and then by start
 * time, earliest first. compare casts both arguments to BaseProbeEvent and hands them to
 * compareEvents, which uses rankOf and falls back to compareTimes on a tie.
 */
package com.zendeno.frontend.events;

import com.zendeno.agent.probe.event.BaseProbeEvent;

import java.util.Comparator;

class EventComparator implements Comparator {
  final ThreadPanel view;

  EventComparator(ThreadPanel view) {
    this.view = view;
  }

  public int compareEvents(BaseProbeEvent ebt1, BaseProbeEvent ebt2) {
    int result;

    int type1 = rankOf(ebt1.getType());
    int type2 = rankOf(ebt2.getType());

    if (type1 != type2) {
      // Ranks lie in 0..2, so the difference cannot overflow. For example, type 2 against type 7
      // gives 2 - 0 = 2, which puts the type-7 event first.
      return type1 - type2;
    }

    long time1 = ebt1.getStartTime();
    long time2 = ebt2.getStartTime();
    result = compareTimes(time1, time2);

    return result;
  }

  // types 1 and 2 rank by their own value, all other types rank first
  private int rankOf(int type) {
    switch (type) {
      case 1:
        return 1;
      case 2:
        return 2;
    }
    return 0;
  }

  /**
   * Returns only the sign of the comparison instead of subtracting, so a large gap between two
   * long values never has to fit in an int.
   */
  protected int compareTimes(long time1, long time2) {
    if (time1 > time2) {
      return 1;
    } else if (time1 < time2) {
      return -1;
    } else {
      return 0;
    }
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareEvents((BaseProbeEvent) o1, (BaseProbeEvent) o2);
  }
}
