/*
 * Hidden-element key that adds a thread status to the grouping type held by the base key. Its hash
 * mixes the status hash into the base hash with factor 31.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.hiddenelements.HiddenElementKey;

public class ThreadTreePathKey extends HiddenElementKey
{
  private ThreadState status;


  public ThreadTreePathKey(GroupingType groupingType, ThreadState status)
  {
    super(groupingType);
    this.status = status;
  }


  @Override
  public boolean equals(Object o)
  {
    if(!super.equals(o))
    {
      return false;
    }

    final ThreadTreePathKey threadTreePathKey = (ThreadTreePathKey) o;

    // Statuses compare by identity, after the base comparison has passed.
    if(status != threadTreePathKey.status)
    {
      return false;
    }

    return true;
  }


  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + status.hashCode();
    return result;
  }
}
