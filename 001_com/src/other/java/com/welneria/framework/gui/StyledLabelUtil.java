/*
 * Helpers for JIDE styled-label markup of the form "{text:style}": escaping plain text, building
 * color and decoration tags, removing tags, turning simple XHTML into markup, and splitting a
 * label's text into styled segments for width measurement and painting. The segment path sorts the
 * label's style ranges, cuts the text at the range boundaries, and stores the result in a single
 * static cache that measureRange and parseSegments reuse. A shared static scratch label is used to
 * parse markup, and a shared renderer paints labels, so all of these share static state between
 * calls.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.decoration.DecorationSet;
import com.welneria.framework.gui.decoration.LabelDecoration;
import com.welneria.framework.util.Platform;
import com.welneria.framework.util.StringUtils;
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
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.UIManager;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class StyledLabelUtil {

    /**
     * Orders style ranges by start offset only; Arrays.sort on objects is stable, so ranges with
     * equal starts keep their original order.
     */
    private static final RangeComparator RANGE_ORDER = new RangeComparator();

    public static final int WRAP_WIDTH = 350;
    private static final AccessibleStyledLabelUI RENDERER = new AccessibleStyledLabelUI();

  public static final String HIGHLIGHT_TAG = "he";
  public static final int HIGHLIGHT_FLAG = 0x0400;

  public static final String PADDING_TAG = "pe";
  public static final int PADDING_FLAG = 0x0800;

    /**
     * Registers the two extra tags with font style 0 and their flag values, so text configured
     * through TAG_BUILDER in applyStyledText recognises them.
     */
    private static final StyledLabelBuilder TAG_BUILDER;
  static {
      TAG_BUILDER = new StyledLabelBuilder();
      TAG_BUILDER.register(HIGHLIGHT_TAG, 0, HIGHLIGHT_FLAG);
      TAG_BUILDER.register(PADDING_TAG, 0, PADDING_FLAG);
  }

  /**
   * Matches one tag; group 1 is the text before the first colon that has no backslash in front of
   * it, so "{a\:b:b}" yields "a\:b".
   */
  private static final Pattern TAG_PATTERN = Pattern.compile("\\{((?:\\\\.|[^:}])*)(?<!\\\\):[^}]*}");
  /**
   * Shared by parseSegments and toDisplayText; each call overwrites its text and ranges.
   */
  private static StyledLabel SCRATCH_LABEL = new StyledLabel();
  /**
   * Holds only the most recent segment split; any call with different text or ranges replaces it.
   */
  private static SegmentCache cache;

    /**
     * With style ranges, the text is rebuilt by joining the segment texts; with none, the label
     * text is returned directly.
     */
    public static String toPlainText(StyledLabel label) {
      StyleRange[] ranges = label.getStyleRanges();
      if(ranges.length > 0) {
        List<StyledSegment> segments = splitSegments(label, ranges);
        StringBuilder result = new StringBuilder();
        for (StyledSegment segment : segments) {
            result.append(segment.getText());
        }
        return result.toString();
      }
      return label.getText();
   }

    /**
     * Sorts the given array in place, then walks it, adding unstyled gaps and styled pieces. For
     * example, "Hello world" with one range at 6 of length 5 gives "Hello " unstyled and "world"
     * styled. A length of -1 runs to the end, and a range starting inside text already covered is
     * skipped. Null or empty text gives an empty list.
     */
    public static List<StyledSegment> splitSegments(StyledLabel label, StyleRange[] ranges) {
      List<StyledSegment> result = new ArrayList<>();
      Arrays.sort(ranges, RANGE_ORDER);
      String text = label.getText();
      if(text != null && !text.isEmpty()) {
        int start = 0;
        for (StyleRange range : ranges) {
            if(range.getStart() > start) {
              result.add(new StyledSegment(text.substring(start, range.getStart())));
              start = range.getStart();
            }

            if(range.getStart() == start) {
              if(range.getLength() == -1) {
                result.add( new StyledSegment(text.substring(start), range));
                start = text.length();
              }
              else {
                result.add( new StyledSegment(text.substring(start, start + range.getLength()), range));
                start += range.getLength();
              }
            }
            else if(range.getStart() < start) {
                // ignore; text already added
            }
        }

        if(start < text.length()) {
            result.add(new StyledSegment(text.substring(start)));
        }
      }
      return result;
    }

    /**
     * Escape some text if the condition is true. This is a convenience method for escaping plain text when a condition
     * is true. It's useful when you're combining several methods that may or may not require escaping.
     *
     * @param text text to escape
     * @param condition escape the text only of this is true
     * @return {@code escape(text)} if {@code condition} is true, otherwise {@code text}
     */
    public static String escapeIf(String text, boolean condition) {
        if(condition) {
            return escape(text);
        }
        else {
            return text;
        }
    }

    /**
     * Escapes the tags used in a STYLED_TEXT string.
     * <br>
     * <p>
     * This method can be used to display plain text embedded within a styled string.
     * All reserved characters will be escaped properly so that they are not
     * interpreted as style constructs.
     * 
     * @param text
     *          the text to escape
     * @return The escaped text
     */
    public static String escape(String text) {
        if (text == null)
            return null;

        // Remove braces if unbalanced
        if(hasUnbalancedBraces(text)) {
            text = text.replace("{", "").replace("}", "");
        }

        // Backslashes are doubled first so the backslashes added for ':', '{' and '}' are not
        // doubled again; "x:y" becomes "x\:y".
        return text.replace("\\", "\\\\")  // escape backslash first
                .replace(":", "\\:")
                .replace("{", "\\{")
                .replace("}", "\\}");
    }

    /**
     * Only the net count matters, so "}{" counts as balanced.
     */
    private static boolean hasUnbalancedBraces(String text) {
        if(text.isEmpty()) {
            return false;
        }
        int c = 0;
        int len = text.length();
        for(int i=0; i < len; i++) {
            char ch = text.charAt(i);
            if(ch == '{') {
                c++;
            }
            else if(ch == '}') {
                c--;
            }
        }
        return c != 0;
    }

    /**
     * Removes the escaping of the tags used in a STYLED_TEXT string.
     * <br>
     * <p>
     * This method can be used to reverse the escaping done by {@link #escape(String)}.
     * 
     * @param text
     *          the text to un-escape
     * @return The un-escaped text
     */
    public static String unescape(String text) {
        // Reverses the replacements of escape, but braces removed there for being unbalanced are
        // not restored.
        return text.replace("\\{", "{")
                .replace("\\}", "}")
                .replace("\\:", ":")
                .replace("\\\\", "\\");
    }

    // Return a tag string for a color value, without its alpha part
    public static String toColorTag(Color color) {
      // getRGB packs alpha into the top byte; the hex string is padded with '0' to 8 characters
      // and its first two digits are dropped, so opaque red 0xFFFF0000 becomes "f:#ff0000".
      return "f:#" + StringUtils.leftPad(Integer.toHexString(color.getRGB()), '0', 8).substring(2);
    }
    
  /**
   * pStart and pEnd are character offsets into the whole label text. The loop walks the cached
   * segments, clips the first and last segments it touches, and adds up their widths. With "Hello
   * " and "world", pStart 3 and pEnd 8 measure "lo " plus "wo". If pStart lies past the text,
   * nothing is found and 0 is returned.
   */
  public static int measureRange(StyledLabel label, StyleRange[] ranges, int pStart, int pEnd) {
      List<StyledSegment> segments = cachedSegments(label, ranges);

      Font font = getLabelFont(label);
      FontMetrics fm = label.getFontMetrics(font);

      int start = 0;
      int result = 0;
      boolean found = false;
      boolean complete = false;
      for (StyledSegment segment : segments) {
          StyleRange style = segment.getStyle();
          String text2 = segment.getText();

          if(found == false && start + text2.length() > pStart) {
              found = true;
              if(pEnd <= start + text2.length() ) {
                complete = true;
                text2 = text2.substring(pStart - start, pEnd - start);
              }
              else {
                text2 = text2.substring(pStart - start);
              }
          }
          else if(pEnd <=  start + text2.length()) {
              complete = true;
              text2 = text2.substring(0, pEnd - start);
          }

          if(found) {
              // set correct font size
              float size;
              // Superscript and subscript pieces are measured at the base size divided by the
              // range's shrink ratio, rounded.
              if(style != null && (style.isSuperscript() || style.isSubscript())) {
                  size = Math.round(font.getSize() / style.getFontShrinkRatio());
              }
              else {
                  size = font.getSize();
              }

              // check if style font is different
              font = getLabelFont(label);
              if(style != null && ((style.getFontStyle() != -1 && font.getStyle() != style.getFontStyle()) || font.getSize() != size)) {
                  font = font.deriveFont(style.getFontStyle() == -1 ? font.getStyle() : style.getFontStyle(), size);
                  result += label.getFontMetrics(font).stringWidth(text2);
              }
              else {
                  result += fm.stringWidth(text2);
              }
          }

          if(complete) {
              break;
          }

          start += segment.getText().length();
      }

      return result;
  }

  /**
   * Utility method to retrieve the font for the standard label.
   *
   * @return The font of the label or its default value from UIManager if not set
   */
  private static Font getLabelFont(final StyledLabel label) {
    Font font = label.getFont();
    if (font != null)
      return font;

    // if not set fall back to the value from UIManager
    return UIManager.getFont("Label.font");
  }

  /**
   * Parses markup through the shared scratch label; the list returned may be the cached instance,
   * so callers should not change it.
   */
  public static List<StyledSegment> parseSegments(String text) {
    StyledLabelBuilder.setStyledText(SCRATCH_LABEL, text);
    StyleRange[] ranges = SCRATCH_LABEL.getStyleRanges();
    return cachedSegments(SCRATCH_LABEL, ranges);
  }

  public static List<StyledSegment> cachedSegments(StyledLabel label, StyleRange[] ranges) {
    String text = label.getText();
      List<StyledSegment> segs;
      // A hit needs equal text and element-wise equal ranges; a new split replaces the single
      // entry.
      if(cache != null && text.equals(cache.text) && Arrays.equals(ranges, cache.ranges)) {
          segs = cache.segments;
      }
      else {
          segs = splitSegments(label, ranges);
          cache = new SegmentCache(text, ranges, segs);
      }
      return segs;
  }

    /**
     * The builder that knows the extra tags sets text and ranges first, then each decoration is
     * applied in list order, so later decorations can override earlier ones.
     */
    public static void applyStyledText(StyledLabel label, String text, DecorationSet ds) {
        TAG_BUILDER.configure(label, text);

        if(ds != null) {
            List<LabelDecoration> decs = ds.getDecorations();
            if(decs != null) {
                for (LabelDecoration labelDecoration : decs) {
                    labelDecoration.apply(label);
                }
            }
        }
  }

    /**
     * Returns the first existing decoration equal to the sample and marks it reused; if none
     * matches, the sample itself is returned unmarked.
     */
    public static LabelDecoration findEqual(LabelDecoration sample, List<LabelDecoration> sets) {
        LabelDecoration result = sample;
        if(sets != null) {
            for (LabelDecoration ls : sets) {
                if(ls.equals(sample)) {
                    ls.markReused();
                    result = ls;
                    break;
                }
            }
        }
        return result;
    }

    public static void appendDecoration(StringBuilder b, LabelDecoration d, List<LabelDecoration> additions, List<LabelDecoration> existing) {
        LabelDecoration useIt = findEqual(d, existing);
        additions.add(useIt);
        LabelDecoration.appendTag(useIt, b);
    }

    /**
     * Same lookup as appendDecoration but with a leading space and a new one-element list instead
     * of adding to a caller's list.
     */
    public static List<LabelDecoration> appendDecorationTag(StringBuilder escapedText, List<LabelDecoration> sets, LabelDecoration sample) {
        escapedText.append(' ');
        LabelDecoration useIt = findEqual(sample, sets);
        List<LabelDecoration> additions = new ArrayList<>();
        additions.add(useIt);
        LabelDecoration.appendTag(useIt, escapedText);
        return additions;
    }

    public static class StyledSegment {
        /**
         * Null for plain gaps between ranges.
         */
        private StyleRange style;
        private String text;

        public StyledSegment(String text) {
            this.text = text;
        }

        public StyledSegment(String text, StyleRange style) {
            this.text = text;
            this.style = style;
        }

        public StyleRange getStyle() {
            return style;
        }

        public String getText() {
            return text;
        }
    }

  private static class RangeComparator implements Comparator  {

    public int compareStarts(StyleRange range1, StyleRange range2) {
      return Integer.compare(range1.getStart(), range2.getStart());
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareStarts((StyleRange)o1, (StyleRange)o2);
    }
  }

    /**
     * Paints a label, ignoring rendering hint changes when the platform requires it.
     *
     * @param label The label to paint
     * @param g2d The graphics context to paint with
     * @param x The X coordinate to place the top-left
     * @param y The Y coordinate to place the bottom-left
     */
    public static void paintLabel(StyledLabel label, Graphics2D g2d, int x, int y) {
      paintStyledText(label, wrapGraphics(g2d), x, y);
    }

  /**
   * When the platform hint filter is active, a delegate is returned that silently drops the three
   * rendering-hint setters so painting cannot change the hints; otherwise the original graphics is
   * used.
   */
  private static Graphics wrapGraphics(Graphics2D g2d) {
      if (Platform.HINT_FILTER_AVAILABLE && Platform.isHintFilterActive()) {
          // Ignore all rendering hint changes
          return new Graphics2DDelegate(g2d) {
              @Override
              public void addRenderingHints(Map<?, ?> hints) {
              }

              @Override
              public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
              }

              @Override
              public void setRenderingHints(Map<?, ?> hints) {
              }
          };
      }
      return g2d;
  }

    public static void paintStyledText(StyledLabel label, Graphics graphics, int x, int y) {
      RENDERER.paintStyledText(label, graphics, x, y);
    }

    /**
     * One instance paints every label, so getPreferredSize is run first to recompute the layout
     * for the label being painted.
     */
    private static class AccessibleStyledLabelUI extends BasicStyledLabelUI {
    @Override
    protected void paintStyledText(StyledLabel c, Graphics g, int x, int y) {
      getPreferredSize(c);
      super.paintStyledText(c, g, x, y);
    }
  }
  /**
   * Keeps the text and the range array as returned by the label when the snapshot is made.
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

    public StyleRange[] getStyleRanges() {
      return ranges;
    }
  }

    private static class SegmentCache {
        private String text;
        private StyleRange[] ranges;
        private List<StyledSegment> segments;

        private SegmentCache(String text, StyleRange[] ranges, List<StyledSegment> segments) {
            this.text = text;
            this.ranges = ranges;
            this.segments = segments;
        }
    }

    public interface Textual {

        String getText();
    }

    public static void appendEscaped(String s, StringBuilder buff) {
        buff.append(escape(s));
    }

    public static void appendDefaultColored(String s, StringBuilder buff) {
        appendColored(s, TextColors.DEFAULT, buff);
    }

    /**
     * Produces "{escaped text:f:(r,g,b)}", for example "{x:f:(255,0,0)}" for red; alpha is not
     * written.
     */
    public static void appendColored(String s, Color c, StringBuilder buff) {
        buff.append("{");
        buff.append(escape(s));
        appendColorTag(c, buff);
    }

  public static void appendDefaultColorTag(StringBuilder buff) {
    appendColorTag(TextColors.DEFAULT, buff);
  }

  public static void appendColorTag(Color c, StringBuilder buff) {
    buff.append(":f:(");
    buff.append(c.getRed());
    buff.append(",");
    buff.append(c.getGreen());
    buff.append(",");
    buff.append(c.getBlue());
    buff.append(")}");
  }

  /**
   * Returns the plain text of a styled text string, with the style tags removed.
   * 
   * @param s The styled text
   * @return The text without style tags
   */
  public static String toDisplayText(String s) {
    // Parsed through the shared scratch label, so only the text without tags is kept.
    StyledLabelBuilder.setStyledText(SCRATCH_LABEL, s);
    return SCRATCH_LABEL.getText();
  }

  /**
   * The text is word-wrapped and then parsed as markup without escaping, so it must already be
   * escaped.
   */
  public static void setEscapedText(StyledLabel label, String text) {
      StyledLabelBuilder.setStyledText(label, wrapText(text));
  }

  public static String wrapText(String text) {
      return StringUtils.wrap(text, WRAP_WIDTH);
  }

  public static boolean hasStyleTags(String text) {
      return TAG_PATTERN.matcher(text).find();
  }

  /**
   * Each tag is replaced by its text part, then escapes are removed; "{a\:b:b}" becomes "a:b".
   */
  public static String stripStyleTags(String text) {
      return unescape(TAG_PATTERN.matcher(text).replaceAll("$1"));
  }

  public static String parseXhtml(String html) {
        SAXBuilder builder = new SAXBuilder();
        // Resolve external entities to nothing
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        try {
            Document doc = builder.build(new InputSource(new StringReader(wrapHtml(html))));
            StringBuilder buff = new StringBuilder();
            appendXhtml(doc.getRootElement(), buff);
            return buff.toString();
        }
        catch (Exception e) {
            // Failures print the input to standard error and are rethrown unchecked.
            System.err.println("Error for XHTML text \"" + html + "\"");
            throw new RuntimeException(e);
        }
  }

  private static String wrapHtml(String html) {
      // The checks use a trimmed, lower-cased copy, but the tags are added to the original string;
      // "Hi <b>x</b>" becomes "<html>Hi <b>x</b></html>".
      String flatHtml = html.trim().toLowerCase();

      // Add HTML tags if not present
      // Otherwise the parser throws an error on text without tags
      if(!flatHtml.startsWith("<html>")) {
          html = "<html>" + html;
      }

      if(!flatHtml.endsWith("</html>")) {
          html += "</html>";
      }

      return html;
  }

  /**
   * Text nodes are appended as they are. p adds two newlines before its content; b, i and font
   * become tags built only from the element's direct text, so elements nested inside them are
   * dropped. Other elements, including the html root, are walked for their content with no markup
   * added.
   */
  private static void appendXhtml(Element element, StringBuilder buff) {
      List<Content> content = element.getContent();
      Iterator<Content> it = content.iterator();
      while(it.hasNext()) {
          Object o = it.next();

          if(o instanceof Text) {
              buff.append(((Text)o).getText());
          }
          else if(o instanceof Element) {
              Element child = (Element)o;
              switch(child.getName()) {
                  case "p":
                      buff.append("\n\n");
                      appendXhtml(child, buff);
                      break;
                  case "b":
                      buff.append("{");
                      buff.append(escape(child.getText()));
                      buff.append(":b}");
                      break;
                  case "i":
                      buff.append("{");
                      buff.append(escape(child.getText()));
                      buff.append(":i}");
                      break;
                  case "font":
                      // e.g. <font color="white">My text</font>
                      buff.append("{");
                      buff.append(escape(child.getText()));
                      buff.append(":f:");

                      String color = child.getAttributeValue("color");
                      // A missing '#' is added, so color="ff0000" becomes "#ff0000".
                      if(!color.startsWith("#")) {
                          buff.append("#");
                      }
                      buff.append(color);

                      buff.append("}");

                      break;
                  default:
                      appendXhtml(child, buff);
                      break;
              }
          }
      }
  }

  public static String wrapBold(String s) {
      return "{" + escape(s) + ":b}";
  }
}
