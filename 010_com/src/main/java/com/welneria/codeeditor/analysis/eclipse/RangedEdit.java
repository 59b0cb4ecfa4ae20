/*
 * An edit over a fixed start and end offset, passed in already adjusted and stored as given;
 * isEmpty always reports false, so every instance counts as a non-empty edit.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.text.OffsetMapper;

class RangedEdit extends EditBase {
  private final int start;
  private final int end;

  RangedEdit(int adjustedStart, int adjustedEnd, OffsetMapper offsetMapper) {
    super(offsetMapper);
    this.start = adjustedStart;
    this.end = adjustedEnd;
  }

  @Override
  public int getStart() {
    return start;
  }

  @Override
  public int getEnd() {
    return end;
  }

  @Override
  protected boolean isEmpty() {
    return false;
  }
}
