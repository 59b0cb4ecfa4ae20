/*
 * Gives each thread its own reusable MatchRange, created on first get.
 */
package com.welneria.framework.gui.quicksearch;

final class MatchRangeThreadLocal
  extends ThreadLocal
{
  @Override
  protected Object initialValue()
  {
    return new MatchRange();
  }
}
