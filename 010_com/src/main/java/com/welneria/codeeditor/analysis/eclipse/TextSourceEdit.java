/*
 * A ranged edit that also carries the replacement text for its range; the offsets and their
 * mapping come from RangedEdit and EditBase.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.text.OffsetMapper;

public class TextSourceEdit extends RangedEdit implements ImportsResult {
  private final String newText;

  public TextSourceEdit(int adjustedStart, int adjustedEnd, String newText, OffsetMapper offsetMapper) {
    super(adjustedStart, adjustedEnd, offsetMapper);
    this.newText = newText;
  }

  @Override
  public String getNewText() {
    return newText;
  }

  @Override
  public String toString() {
    // Prints the mapped start and end from the base class rather than the raw adjusted offsets
    // held in the fields.
    return "SourceEditImpl{start='" + getMappedStart() + "',end='" + getMappedEnd() + "',newText='" + newText + "',}";
  }
}
