package com.zendeno.frontend.probes.events;

/**
 * Table model that takes over the columns of another event table model.
 */
public class EventTreeTableCopy extends EventTreeTable
{
  /**
   * Reuses the original's column list instead of building new columns.
   */
  public EventTreeTableCopy(EventTreeTable original)
  {
    super((EventsView) original.getView(), original.getContext());
    setColumns(original.getColumns());
  }

  /**
   * Left empty so the constructor does not build columns that setColumns replaces.
   */
  @Override
  protected void initColumns()
  {
    // noop
  }
}
