/*
 * Represents a piece of link text inside a StyledLabel, together with the horizontal pixel spans
 * where that text appears. layoutRanges finds each occurrence of the text in the label and
 * measures it once, and containsPosition then tests an x coordinate against those cached spans.
 * appendStyleCode writes the link into label markup with an underline and a colour chosen by the
 * active flag. Equality and hash depend only on the text.
 */
package com.welneria.framework.gui.hyperlink;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyleKeys;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import java.util.ArrayList;
import java.util.List;

public abstract class StyledLabelHyperlink {

  /**
   * An inclusive pixel span: containsX accepts both ends, so start 10 and end 40 match both x=10
   * and x=40.
   */
  private static class TextRange {

    private int start;
    private int end;

    private TextRange(int start, int end) {
      this.start = start;
      this.end = end;
    }

    public boolean containsX(int x) {
      return start <= x && end >= x;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TextRange range = (TextRange) o;

      if (end != range.end) return false;
      if (start != range.start) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = start;
      result = 31 * result + end;
      return result;
    }

    @Override
    public String toString() {
      return "Range{" +
          "startX=" + start +
          ", endX=" + end +
          '}';
    }
  }

  public static String getInactiveStyle() {
    return "u," + StyledLabelUtil.colorTag(StyleKeys.INACTIVE_HYPERLINK);
  }

  public static String getActiveStyle() {
    return "u," + StyledLabelUtil.colorTag(StyleKeys.ACTIVE_HYPERLINK);
  }

  private String text;
  private List<TextRange> ranges;
  private boolean active = false;

  protected StyledLabelHyperlink(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public boolean containsPosition(int x) {
    if (ranges != null) {
      for (TextRange range : ranges) {
        if (range.containsX(x)) return true;
      }
    }
    return false;
  }

  public void layoutRanges(StyledLabel label) {
    // The spans stay cached until clearRanges sets them back to null, so a later change to the
    // label's text or styles is not picked up until then.
    if (ranges != null) return;

    ranges = new ArrayList<TextRange>();

    // Starting at -1 makes the first search begin at index 0. Each later search starts one past
    // the previous match, so overlapping matches are found too: "aa" in "aaa" gives offsets 0 and
    // 1.
    int offset = -1;
    while (true) {
      offset = label.getText().indexOf(text, offset + 1);
      if (offset >= 0) {
        StyleRange[] styleRanges = label.getStyleRanges();
        // startX is the measured width of the text before the match, using the label's style
        // ranges. endX adds the width of the match itself, so each span is in pixels from the
        // start of the label's text.
        int startX = StyledLabelUtil.measureWidth(label, styleRanges, 0, offset);
        int endX = startX + StyledLabelUtil.measureWidth(label, styleRanges, offset, offset + text.length());
        ranges.add(new TextRange(startX, endX));
      } else {
        break;
      }
    }
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Always true in this class. When it is true, appendStyleCode adds the "he" entry before the
   * colour style.
   */
  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StyledLabelHyperlink that = (StyledLabelHyperlink) o;

    // Only the text is compared; ranges and the active flag are ignored, so two links with the
    // same text count as equal.
    if (!text.equals(that.text)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  public void clearRanges() {
    ranges = null;
  }

  /**
   * For an enabled, inactive link with text "Open", this appends '{', the escaped "Open", ":he,",
   * the inactive style and '}'.
   */
  public static void appendStyleCode(StyledLabelHyperlink h, StringBuilder text) {
    text.append('{');
    text.append(StyledLabelUtil.escape(h.getText()));
    text.append(':');
    if (h.isEnabled()) {
      text.append("he");
      text.append(',');
    }
    if (h.isActive()) {
      text.append(getActiveStyle());
    } else {
      text.append(getInactiveStyle());
    }
    text.append('}');
  }

  @Override
  public String toString() {
    return "StyledLabelHyperlink{" +
        "text='" + text + '\'' +
        ", ranges=" + ranges +
        ", active=" + active +
        '}';
  }


}
