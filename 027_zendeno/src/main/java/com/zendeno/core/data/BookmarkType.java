/*
 * Defines each kind of bookmark with a numeric id, a display label, a color and a stroke. Each
 * start/stop pair shares one color and tells the two apart by stroke: the start uses the solid
 * stroke and the stop uses the dashed one. fromId maps a stored number back to its constant by
 * scanning all constants.
 */
package com.zendeno.core.data;

import java.awt.BasicStroke;
import java.awt.Color;

public enum BookmarkType {
	/**
	 * The ids run 1 to 18 in declaration order, and fromId relies on each being distinct, so a new
	 * constant needs an unused id and existing ids must keep their values.
	 */
	RECORD_CPU_START(1, "Started CPU recording", StyledLabel.PURPLE, StyledLabel.SOLID_STROKE),
	RECORD_CPU_STOP(2, "Stopped CPU recording", StyledLabel.PURPLE, StyledLabel.DASHED_STROKE),
	RECORD_MEMORY_START(3, "Started allocation recording", StyledLabel.TEAL, StyledLabel.SOLID_STROKE),
	RECORD_MEMORY_STOP(4, "Stopped allocation recording", StyledLabel.TEAL, StyledLabel.DASHED_STROKE),
	INTERACTIVE(5, "Unnamed bookmark", StyledLabel.RED, StyledLabel.SOLID_STROKE),
	API(6, "Unnamed bookmark created by profiling API", StyledLabel.SCARLET, StyledLabel.SOLID_STROKE),
	CALL_TRACING_START(7, "Started call tracing", StyledLabel.LIGHT_BLUE, StyledLabel.SOLID_STROKE),
	CALL_TRACING_STOP(8, "Stopped call tracing", StyledLabel.LIGHT_BLUE, StyledLabel.DASHED_STROKE),
	SNAPSHOT_SAVED(9, "Saved snapshot to disk", StyledLabel.BLUE, StyledLabel.SOLID_STROKE),
	HEAP_DUMP(10, "Heap walker snapshot taken", StyledLabel.ORANGE, StyledLabel.SOLID_STROKE),
	TRIGGERS_ENABLE(11, "Enabled triggers", StyledLabel.DARK_RED, StyledLabel.SOLID_STROKE),
	TRIGGERS_DISABLE(12, "Disabled triggers", StyledLabel.DARK_RED, StyledLabel.DASHED_STROKE),
	METHOD_STATS_START(13, "Started method statistics recording", StyledLabel.DARK_PURPLE, StyledLabel.SOLID_STROKE),
	METHOD_STATS_STOP(14, "Stopped method statistcs recording", StyledLabel.DARK_PURPLE, StyledLabel.DASHED_STROKE),
	PROFILING_SETTINGS_UPDATED(15, "Profiling settings were updated", StyledLabel.GRAY, StyledLabel.SOLID_STROKE),
	RECORD_MONITORS_START(16, "Started monitor event recording", StyledLabel.LIME, StyledLabel.SOLID_STROKE),
	RECORD_MONITORS_STOP(17, "Stopped monitor event recording", StyledLabel.LIME, StyledLabel.DASHED_STROKE),
	THREAD_DUMP(18, "Thread dump taken", StyledLabel.GREEN, StyledLabel.SOLID_STROKE);
	
	private int id;
	private String label;
	private Color color;
	private BasicStroke stroke;

	/**
	 * Scans values() in declaration order and returns the first constant whose id matches, so
	 * fromId(9) yields SNAPSHOT_SAVED. An unknown id throws AssertionError, which is an Error, so
	 * a handler that catches only Exception will not stop it.
	 */
	public static BookmarkType fromId(int id) {
		for (BookmarkType bookmarkType : values()) {
			if (bookmarkType.getId() == id) {
				return bookmarkType;
			}
		}
		throw new AssertionError("no bookmark type with id " + id + " found");
	}

	private BookmarkType(int id, String label, Color color, BasicStroke stroke) {
		this.id = id;
		this.label = label;
		this.color = color;
		this.stroke = stroke;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public Color getColor() {
		return color;
	}

	public BasicStroke getStroke() {
		return stroke;
	}

	/**
	 * Returns the label instead of the constant name, so any place that turns the constant into
	 * text shows the human-readable label.
	 */
	public String toString() {
		return label;
	}
}
