/*
 * Contract for a chart series: its color, label, key and sort position.
 */
package com.zendeno.core.statistics2;

import java.awt.Color;

public interface Series {
  Color getColor();
  String getLabel();
  String getKey();
  Integer getSortIndex();
}
