/*
 * Exposes a count that callers can both read and overwrite.
 */
package com.welneria.obf.crossing;

public interface Ranked
{
  public abstract int getCount();
  
  public abstract void setCount(int count);
}
