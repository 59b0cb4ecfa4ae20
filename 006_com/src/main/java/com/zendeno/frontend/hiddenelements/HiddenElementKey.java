package com.zendeno.frontend.hiddenelements;

import com.zendeno.core.comm.command.GroupingType;

/**
 * Key of a call tree view's list of hidden elements. Each grouping has its own list, so two keys
 * are equal when they are of the same class and have the same grouping; subclasses add further
 * distinctions (for example the thread status).
 */
public class HiddenElementKey
{
  private GroupingType groupingType;


  public HiddenElementKey(GroupingType groupingType)
  {
    this.groupingType = groupingType;
  }


  @Override
  public boolean equals(Object o)
  {
    if(this == o)
    {
      return true;
    }
    if(o == null || getClass() != o.getClass())
    {
      return false;
    }
    return groupingType == ((HiddenElementKey) o).groupingType;
  }


  @Override
  public int hashCode()
  {
    return groupingType != null ? groupingType.hashCode() : 0;
  }
}
