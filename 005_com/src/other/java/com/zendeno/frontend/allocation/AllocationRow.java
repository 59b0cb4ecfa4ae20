/*
 * Holds one comparison row: a name, the snapshot info it came from, and two deltas. AllocationView
 * fills the primary delta with instance counts and the secondary delta with shallow sizes. The
 * name also serves as the key. Display name and tooltip are null.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.settings.SessionConfig2;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;

public class AllocationRow implements ColumnDataSource, DiffView
{
  private String name;
  private SessionConfig2 group;
  private Delta primary;
  private Delta secondary;

  public AllocationRow(String name, SessionConfig2 group, Delta primary, Delta secondary){
    this.name=name;
    this.group=group;
    this.primary=primary;
    this.secondary=secondary;
  }

  @Override
  public String getName(){
    return name;
  }

  @Override
  public Delta getPrimary(){
    return primary;
  }

  @Override
  public Delta getSecondary(){
    return secondary;
  }

  @Override
  public SessionConfig2 getDataType(){
    return group;
  }

  /**
   * The key is the plain name, the same string buildRows uses to pair snapshot and reference
   * entries.
   */
  @Override
  public String getKey(){
    return name;
  }

  @Override
  public String getDisplayName(){
    return null;
  }

  @Override
  public String getTooltip(){
    return null;
  }
}
