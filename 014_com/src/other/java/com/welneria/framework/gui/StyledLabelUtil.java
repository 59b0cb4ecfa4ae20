/*
 * Helpers for JIDE styled labels. They build markup text with escaping and colors, apply markup
 * and style specs to labels, split a label's text into plain and styled segments, measure the
 * pixel width of a character span, and paint a label through a shared UI. Segment splitting sorts
 * the style ranges and walks them in start order. measureWidth reuses the last split through a
 * one-entry cache keyed by text and ranges. The builder, scratch label, UI delegate and cache are
 * static and shared by all callers.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.style.StyleSpec;
import com.welneria.framework.gui.style.StyleSpecSet;
import com.welneria.framework.util.StringUtil;
import com.jidesoft.plaf.basic.BasicStyledLabelUI;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class StyledLabelUtil {

  public static final RangeStartComparator RANGE_ORDER = new RangeStartComparator();

  public static final int MAX_TEXT_LENGTH = 350;

  private static final AccessibleStyledLabelUI STYLED_UI = new AccessibleStyledLabelUI();

  public static final String HE_TAG = "he";

  public static final int HE_VALUE = 1024;

  public static final String PE_TAG = "pe";

  public static final int PE_VALUE = 2048;

  private static final StyledLabelBuilder BUILDER = new StyledLabelBuilder();
  private static StyledLabel scratchLabel = new StyledLabel();
  private static LayoutCache layoutCache;

  static {
    // Registering the two tags lets markup passed to the builder use them as style names.
    BUILDER.register(HE_TAG, 0, HE_VALUE);
    BUILDER.register(PE_TAG, 0, PE_VALUE);
  }

  public static String plainText(StyledLabel label) {
    StyleRange[] ranges = label.getStyleRanges();
    // A label without style ranges has its text returned unchanged.
    if (ranges.length > 0) {
      List<Segment> segments = splitSegments(label, ranges);
      StringBuilder sb = new StringBuilder();
      for (Segment segment : segments) {
        sb.append(segment.getText());
      }
      return sb.toString();
    } else
      return label.getText();
  }

  public static List<Segment> splitSegments(StyledLabel label, StyleRange[] ranges) {
    List<Segment> segments = new ArrayList<>();
    // The caller's array is sorted in place by start offset.
    Arrays.sort(ranges, RANGE_ORDER);
    String text = label.getText();
    if (text != null && text.length() > 0) {
      int currIndex = 0;
      // Example: text "abcdef" with one range starting at 2 of length 2 gives "ab" unstyled, then
      // "cd" styled, then "ef" unstyled after the loop.
      for (StyleRange range : ranges) {
        if (range.getStart() > currIndex) {
          segments.add(new Segment(text.substring(currIndex, range.getStart())));
          currIndex = range.getStart();
        }
        if (range.getStart() == currIndex) {
          // A length of -1 means the range runs to the end of the text.
          if (range.getLength() == -1) {
            segments.add(new Segment(text.substring(currIndex), range));
            currIndex = text.length();
          } else {
            segments.add(new Segment(text.substring(currIndex, currIndex + range.getLength()), range));
            currIndex += range.getLength();
          }
        } else if (range.getStart() < currIndex) {
          //overlap
        }
      } //end for
      if (currIndex < text.length()) {
        segments.add(new Segment(text.substring(currIndex, text.length())));
      }
    }
    return segments;
  }
  
  public static String escape(String p) {
    if (p == null)
      return null;
    // Backslashes are doubled first so the backslashes added for colons and braces are not doubled
    // again.
    return p.replace("\\", "\\\\").replace(":", "\\:").replace("{", "\\{");
  }
  
  public static String unescape(String p) {
    // Every backslash is removed, including a doubled one.
    return p.replace("\\", "");
  }
  
  public static String colorToStyle(Color c) {
    // getRGB packs alpha in the top byte. Padding to eight hex digits and dropping the first two
    // keeps only red, green and blue, so opaque red becomes "f:#ff0000".
    return "f:#" + StringUtil.padLeft(Integer.toHexString(c.getRGB()), '0', 8).substring(2);
  }
  
  /**
   * Returns the pixel width of the characters from startOffset up to endOffset, summing the part
   * of each segment in that span with the font its range implies.
   */
  public static int measureWidth(StyledLabel label, StyleRange[] ranges, int startOffset, int endOffset) {
    List<Segment> segments = cachedSegments(label, ranges);
    Font font = label.getFont();
    FontMetrics metrics = label.getFontMetrics(font);
    int currOffset = 0;
    int width = 0;
    boolean started = false;
    boolean stopped = false;
    for (Segment segment : segments) {
      StyleRange range = segment.getRange();
      String text = segment.getText();
      // Example: segments "ab", "cd", "ef" with offsets 1 to 5 measure "b" from the first, all of
      // "cd", and "e" from the last before stopping.
      if (! started && (currOffset + text.length()) > startOffset) {
        started = true;
        if (endOffset <= (currOffset + text.length())) {
          stopped = true;
          text = text.substring(startOffset - currOffset, endOffset - currOffset);
        } else {
          text = text.substring(startOffset - currOffset);
        }
      } else if (endOffset <= (currOffset + text.length())) {
        stopped = true;
        text = text.substring(0, endOffset - currOffset);
      }
      if (started) {
        // Superscript and subscript text is measured at the base size divided by the range's
        // shrink ratio, rounded.
        float fontSize = (range != null && (range.isSuperscript() || range.isSubscript())) ?
            (float)(Math.round(font.getSize() / range.getFontShrinkRatio())) : font.getSize();
        font = label.getFont();
        if (range != null && ((range.getFontStyle() != -1 && font.getStyle() != range.getFontStyle()) || font.getSize() != fontSize)) {
          // A style of -1 in the range keeps the label font's style, and a derived font is only
          // built when style or size differs.
          font = font.deriveFont(range.getFontStyle() == -1 ? font.getStyle() : range.getFontStyle(), fontSize);
          FontMetrics fontMetrics = label.getFontMetrics(font);
          width += fontMetrics.stringWidth(text);
        } else {
          width += metrics.stringWidth(text);
        }
      }
      if (stopped)
        break;
      // The full segment length is added even when only part of it was measured, keeping
      // currOffset at the true start of the next segment.
      currOffset += segment.getText().length();
    }
    return width;
  }

  public static List<Segment> cachedSegments(StyledLabel label, StyleRange[] ranges) {
    String text = label.getText();
    // Only the latest text and ranges are cached; a different label text or different ranges
    // recompute the split and replace the entry.
    if (layoutCache != null && text.equals(layoutCache.text) && Arrays.equals(ranges, layoutCache.ranges)) {
      return layoutCache.segments;
    }
    List<Segment> segments = splitSegments(label, ranges);
    layoutCache = new LayoutCache(text, ranges, segments);
    return segments;
  }
  
  public static void applyStyledText(StyledLabel label, String text, StyleSpecSet styles) {
    // The markup is applied first, then each style spec is applied to the label in list order.
    BUILDER.configure(label, text);
    if (styles != null) {
      List<StyleSpec> specs = styles.getSpecs();
      if (specs != null) {
        for (StyleSpec spec : specs) {
          spec.applyTo(label);
        }
      }
    }
  }

  public static StyleSpec findEquivalent(StyleSpec spec, List<StyleSpec> existing) {
    if (existing != null) {
      for (StyleSpec theSpec : existing) {
        // An equal spec already in use is returned and marked reused instead of the new one.
        if (theSpec.equals(spec)) {
          theSpec.markReused();
          return theSpec;
        }
      }
    }
    return spec;
  }

  public static void appendUnique(StringBuilder sb, StyleSpec spec, List<StyleSpec> updated, List<StyleSpec> existing) {
    spec = findEquivalent(spec, existing);
    updated.add(spec);
    StyleSpec.append(spec, sb);
  }

  public static void paintLabel(StyledLabel label, java.awt.Graphics2D g, int x, int y) {
    paintLabel(label, wrapGraphics(g), x, y);
  }

  private static Graphics wrapGraphics(Graphics2D g) {
    if (SwingLafUtils.isHighDpi()) {
      // on high-DPI screens the rendering hints are left unchanged while painting
      return new DelegatingGraphics2D(g) {
        @Override
        public void addRenderingHints(Map<?, ?> hints) {}

        @Override
        public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {}

        @Override
        public void setRenderingHints(Map<?, ?> hints) {}
      };
    } else {
      return g;
    }
  }

  public static void paintLabel(StyledLabel label, java.awt.Graphics g, int x, int y) {
    STYLED_UI.paintStyledText(label, g, x, y);
  }    

  public static void appendEscaped(String str, StringBuilder sb) {
    sb.append(StyledLabelUtil.escape(str));
  }
  
  public static void appendColored(String str, Color color, StringBuilder sb) {
    // Example: "a:b" in red gives "{a\:b:f:(255,0,0)}".
    sb.append("{");
    sb.append(StyledLabelUtil.escape(str));
    sb.append(":f:(");
    sb.append(color.getRed());
    sb.append(",");
    sb.append(color.getGreen());
    sb.append(",");
    sb.append(color.getBlue());
    sb.append(")}");
  }

  public static List<StyleSpec> appendSingle(StringBuilder sb, List<StyleSpec> existing, StyleSpec spec) {
    // The returned list holds only this one spec, unlike appendUnique which adds to the caller's
    // list.
    sb.append(' ');
    StyleSpec foundSpec = StyledLabelUtil.findEquivalent(spec, existing);
    List<StyleSpec> updated = new ArrayList<>();
    updated.add(foundSpec);
    StyleSpec.append(foundSpec, sb);
    return updated;
  }

  public static String normalizeText(String text) {
    // The shared scratch label parses the markup, and only its plain text is returned.
    StyledLabelBuilder.setStyledText(scratchLabel, text);
    return scratchLabel.getText();
  }

  public static void setTruncatedText(StyledLabel label, String str) {
    StyledLabelBuilder.setStyledText(label, truncate(str));
  }

  public static String truncate(String str) {
    return StringUtil.truncate(str, StyledLabelUtil.MAX_TEXT_LENGTH);
  }

  /**
   * Holds a label's text and style ranges as read when it is created.
   */
  public static class LabelSnapshot {
    private String text;
    private StyleRange[] ranges;

    public LabelSnapshot(StyledLabel label) {
      this.text = label.getText();
      this.ranges = label.getStyleRanges();
    }

    public String getText() {
      return text;
    }

    public StyleRange[] getRanges() {
      return ranges;
    }
  }

  private static class AccessibleStyledLabelUI extends BasicStyledLabelUI {

    @Override
    protected void paintStyledText(StyledLabel label, Graphics g, int x, int y) {
      // Painting goes through this one shared UI for any label, so the size is computed for the
      // label at hand before the inherited painting runs.
      getPreferredSize(label);
      super.paintStyledText(label, g, x, y);
    }
  }

  private static class RangeStartComparator implements Comparator {
    public int compareStarts(StyleRange r1, StyleRange r2) {
      return Integer.compare(r1.getStart(), r2.getStart());
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareStarts((StyleRange)o1, (StyleRange)o2);
    }
  }

  public interface TextSupplier {
    String get();
  }

  private static class LayoutCache {
    private String text;
    private StyleRange[] ranges;
    private List<Segment> segments;

    private LayoutCache(String text, StyleRange[] ranges, List<Segment> segments) {
      this.text = text;
      this.ranges = ranges;
      this.segments = segments;
    }
  }

  public static class Segment {
    private StyleRange range;
    private String text;

    public Segment(String text) {
      this.text = text;
    }

    public Segment(String text, StyleRange range) {
      this.text = text;
      this.range = range;
    }

    public StyleRange getRange() {
      return range;
    }

    public String getText() {
      return text;
    }
  }

}
