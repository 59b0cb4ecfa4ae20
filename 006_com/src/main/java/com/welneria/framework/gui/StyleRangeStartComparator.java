/*
 * Orders StyleRange objects by ascending start offset, and equal starts compare as 0. The raw
 * compare casts both arguments, so other types throw ClassCastException.
 */
package com.welneria.framework.gui;

import com.jidesoft.swing.StyleRange;

import java.util.Comparator;

class StyleRangeStartComparator implements Comparator {
  public int compareByStart(StyleRange aStyleRange, StyleRange aStyleRange1) {
    if (aStyleRange.getStart() < aStyleRange1.getStart()) {
      return -1;
    } else if (aStyleRange.getStart() > aStyleRange1.getStart()) {
      return 1;
    } else {
      return 0;
    }
  }

  @Override
	public int compare(Object o, Object o1) {
    return compareByStart((StyleRange)o, (StyleRange)o1);
  }
}
