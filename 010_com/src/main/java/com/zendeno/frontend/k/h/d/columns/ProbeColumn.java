/*
 * Abstract base for columns that read one statistics structure from a probe event by its index and
 * report the CALCULATE aggregate mode.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.welneria.framework.util.Identifiers;
import com.zendeno.agent.probe.structures.stats.StructureStats;
import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.table.rows.ColumnDefinition;

public abstract class ProbeColumn extends BaseColumn
{
  private int structureIndex;

  protected ProbeColumn( int structureIndex, String structureLabel, String columnLabel )
  {
    // Title is the normalized structure label, a space, then the column label, trimmed so that a
    // structure label that normalizes to nothing leaves no leading space.
    super( ( Identifiers.normalize( structureLabel ) + " " + columnLabel ).trim() );
    this.structureIndex = structureIndex;
  }

  protected StructureStats getStructure( ProbeEvent event )
  {
    return event.getStats( structureIndex );
  }

  @Override
  public ColumnDefinition.AggregateMode getComputeMode()
  {
    return ColumnDefinition.AggregateMode.CALCULATE;
  }
}
