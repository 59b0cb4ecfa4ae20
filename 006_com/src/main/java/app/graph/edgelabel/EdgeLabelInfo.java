/*
 * Holds per-label layout data: a rank, text, an offset, a scale, and two package-level integers,
 * lane and slot. The offset starts at Integer.MIN_VALUE and the scale at 1.0. Lane and slot are
 * read and written only through static accessors that take the instance, and each setter returns
 * the value it stored.
 */
package app.graph.edgelabel;

import app.layout.hierarchic.LabelledBase;

public class EdgeLabelInfo extends LabelledBase {

  private final LayoutContext owner;

  private int rank;

  private String text;

  private int offset;

  private double scale;

  public EdgeLabelInfo(LayoutContext owner) {
    this.owner = owner;

    offset = Integer.MIN_VALUE;

    scale = 1.0;

    lane = 0;

    slot = 0;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }

  public int getRank() {
    return rank;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public double getScale() {
    return scale;
  }

  public void setScale(double scale) {
    this.scale = scale;
  }

  static int setLane(EdgeLabelInfo info, int lane) {
    return info.lane = lane;
  }

  static int setSlot(EdgeLabelInfo info, int slot) {
    return info.slot = slot;
  }

  static int getLane(EdgeLabelInfo info) {
    return info.lane;
  }

  static int getSlot(EdgeLabelInfo info) {
    return info.slot;
  }

  private int lane;

  private int slot;
}
