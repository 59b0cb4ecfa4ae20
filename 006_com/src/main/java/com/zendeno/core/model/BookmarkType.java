/*
 * Lists the kinds of bookmark. Each kind carries a numeric id used in the binary form written by
 * Bookmark.writeTo, a description that serves as the default label and as toString, and a default
 * color and stroke. Start and stop pairs share a color. The stop side, like disable, uses the
 * dashed stroke so the two ends can be told apart. fromId turns a stored id back into a constant
 * by scanning values() in declaration order.
 */
package com.zendeno.core.model;

import java.awt.BasicStroke;
import java.awt.Color;

public enum BookmarkType {
  /**
   * Ids are persisted, so changing one changes which constant stored data decodes to.
   */
  RECORD_CPU_START(1, "Started CPU recording", Bookmark.purpleColor, Bookmark.solidStroke),
  RECORD_CPU_STOP(2, "Stopped CPU recording", Bookmark.purpleColor, Bookmark.dashedStroke),
  RECORD_MEMORY_START(3, "Started allocation recording", Bookmark.tealColor, Bookmark.solidStroke),
  RECORD_MEMORY_STOP(4, "Stopped allocation recording", Bookmark.tealColor, Bookmark.dashedStroke),
  INTERACTIVE(5, "Unnamed bookmark", Bookmark.interactiveColor, Bookmark.solidStroke),
  API(6, "Unnamed bookmark created by profiling API", Bookmark.apiColor, Bookmark.solidStroke),
  CALL_TRACING_START(7, "Started call tracing", Bookmark.callTracingColor, Bookmark.solidStroke),
  CALL_TRACING_STOP(8, "Stopped call tracing", Bookmark.callTracingColor, Bookmark.dashedStroke),
  SNAPSHOT_SAVED(9, "Saved snapshot to disk", Bookmark.snapshotColor, Bookmark.solidStroke),
  HEAP_DUMP(10, "Heap walker snapshot taken", Bookmark.heapDumpColor, Bookmark.solidStroke),
  TRIGGERS_ENABLE(11, "Enabled triggers", Bookmark.triggersColor, Bookmark.solidStroke),
  TRIGGERS_DISABLE(12, "Disabled triggers", Bookmark.triggersColor, Bookmark.dashedStroke),
  METHOD_STATS_START(13, "Started method statistics recording", Bookmark.methodStatsColor, Bookmark.solidStroke),
  METHOD_STATS_STOP(14, "Stopped method statistics recording", Bookmark.methodStatsColor, Bookmark.dashedStroke),
  PROFILING_SETTINGS_UPDATED(15, "Profiling settings were updated", Bookmark.settingsColor, Bookmark.solidStroke),
  RECORD_MONITORS_START(16, "Started monitor event recording", Bookmark.monitorsColor, Bookmark.solidStroke),
  RECORD_MONITORS_STOP(17, "Stopped monitor event recording", Bookmark.monitorsColor, Bookmark.dashedStroke),
  THREAD_DUMP(18, "Thread dump taken", Bookmark.threadDumpColor, Bookmark.solidStroke),
  RECORD_PROBE_START(16, "Started probe recording", Bookmark.probeColor, Bookmark.solidStroke),
  RECORD_PROBE_STOP(17, "Stopped probe recording", Bookmark.probeColor, Bookmark.dashedStroke),
  JFR_FIRST_HEAP_STATS(24, "JFR first heap statistics", Bookmark.heapDumpColor, Bookmark.dashedStroke),
  JFR_LAST_HEAP_STATS(25, "JFR last heap statistics", Bookmark.heapDumpColor, Bookmark.dashedStroke),
  ;

  private int id;
  private String description;
  private Color color;
  private BasicStroke stroke;

  /**
   * A linear scan that returns the first constant, in declaration order, whose id matches.
   */
  public static BookmarkType fromId(int id) {
    for (BookmarkType t : values()) {
      if (t.getId() == id)
        return t;
    }
    // An unknown id raises AssertionError, which is an Error, so catch blocks for Exception will
    // not stop it.
    throw new AssertionError("no bookmark type with id " + id + " found");
  }

  private BookmarkType(int id, String description, Color color, BasicStroke stroke) {
    this.id = id;
    this.description = description;
    this.color = color;
    this.stroke = stroke;
  }

  public int getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public String getLabel() {
    return description;
  }

  public Color getColor() {
    return color;
  }

  public BasicStroke getStroke() {
    return stroke;
  }

  @Override
  public String toString() {
    return description;
  }
}
