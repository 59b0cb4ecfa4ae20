/*
 * Holds one match as a start index (inclusive) and an end index (exclusive). findRange sets both
 * to -1 when nothing matches.
 */
package com.welneria.framework.gui.quicksearch;

public class MatchRange
{
  int start;
  int end;
  
  public int getStart()
  {
    return this.start;
  }
  
  public int getEnd()
  {
    return this.end;
  }
  
  public boolean isValid()
  {
    return (this.start > -1) && (this.end > -1);
  }
  
  @Override
  public String toString()
  {
    return "[start " + this.start + ", end " + this.end + "]";
  }
}
