/*
 * Splits thread time by state into runnable, waiting, blocked and network I/O, plus a total, all
 * in microseconds. The five series exist only for a named instance. The one-argument constructor
 * leaves them uncreated, while the named constructor calls initialize after passing the name to
 * the base constructor. getSelectedEntry returns the TOTAL entry, while getSeries returns
 * RUNNABLE.
 */
package com.zendeno.core.statistics2;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.model.ColorPalette;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;

public class ThreadStateStatistics extends TrackerStatistics
{

  public ThreadStateStatistics(SnapshotSource host)
  {
    super(host);
  }

  public ThreadStateStatistics(SnapshotSource host, String name) {
    super(host, name);
    initialize();
  }

  @Override
  public TrackerKind getKind2() {
    return TrackerKind.HOTSPOTS;
  }

  @Override
  public Series getSeries() {
    return ThreadStateKind.RUNNABLE;
  }

  @Override
  public Unit getUnit() {
    return Unit.MICROSECONDS;
  }

  @Override
  public SeriesEntry getSelectedEntry() {
    return getEntry(ThreadStateKind.TOTAL);
  }

  @Override
  protected void createSeries() {
    // Without a name no series entries are created, including the TOTAL one that getSelectedEntry
    // looks up.
    if (getName() != null) {
      addSelected(new SeriesEntry(this, ThreadStateKind.TOTAL));
      addEntry(new SeriesEntry(this, ThreadStateKind.RUNNABLE));
      addEntry(new SeriesEntry(this, ThreadStateKind.WAITING));
      addEntry(new SeriesEntry(this, ThreadStateKind.BLOCKED));
      addEntry(new SeriesEntry(this, ThreadStateKind.NET_IO));
    }
  }

  /**
   * Series keys for the entries. The first four take their label and key from the matching
   * ThreadState and sort in declaration order, 0 to 3.
   */
  public static enum ThreadStateKind implements Series
  {
    RUNNABLE(ThreadState.RUNNING, ColorPalette.GREEN_YELLOW, Integer.valueOf(0)), 
    WAITING(ThreadState.SLEEPING, ColorPalette.ORANGE_BLUE, Integer.valueOf(1)), 
    BLOCKED(ThreadState.BLOCKING, ColorPalette.RED, Integer.valueOf(2)), 
    NET_IO(ThreadState.NET_IO, ColorPalette.CYAN, Integer.valueOf(3)), 

    /**
     * The only state not taken from ThreadState; it sorts last at index 4.
     */
    TOTAL("Total time", "total", new Color(16711935), Integer.valueOf(4));

    private String label;
    private String key;
    private Color color;
    private Integer sortIndex;

    private ThreadStateKind(String label, String key, Color color, Integer sortIndex)
    {
      this.label = label;
      this.key = key;
      this.color = color;
      this.sortIndex = sortIndex;
    }

    /**
     * Delegates so the four state-backed constants share one field-setting constructor.
     */
    private ThreadStateKind(ThreadState state, Color color, Integer sortIndex) {
      this(state.getLabel(), state.getKey(), color, sortIndex);
    }

    @Override
    public String toString() {
      return this.label;
    }

    @Override
    public Color getColor() {
      return this.color;
    }

    @Override
    public String getLabel() {
      return this.label;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public Integer getSortIndex() {
      return this.sortIndex;
    }
  }
}
