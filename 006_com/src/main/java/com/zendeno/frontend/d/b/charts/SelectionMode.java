/*
 * Selection modes: none, one interval at a time, or several intervals.
 */
package com.zendeno.frontend.d.b.charts;

public enum SelectionMode
{
  NONE,  SINGLE_INTERVAL,  MULTIPLE_INTERVALS;
}
