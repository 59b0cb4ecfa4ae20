/*
 * Joins text pieces with arrows, falling back to ASCII arrows when the label font cannot draw the
 * Unicode ones. The static helpers turn tab-separated signatures into arrow chains. An instance
 * formats call-tree columns as a left-arrow chain that stops after index 5. It escapes plain text
 * when the formatter itself produces styled output.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.calltree.chrome.ColumnFormatter;
import com.zendeno.core.calltree.chrome.FormattedValue;

import java.util.StringTokenizer;

import javax.swing.UIManager;

public class ArrowTextFormatter implements ColumnFormatter {

  /**
   * Splits on tabs and puts an arrow between adjacent pieces, never before the first or after the
   * last. StringTokenizer skips empty tokens, so "a\t\tb" gives one arrow, like "a\tb". The flag
   * picks the arrow direction, and both arrows are requested in their styled form. Input with no
   * tab comes back unchanged.
   */
  public static String arrowifyTabs(String sig, boolean styled) {
    if (sig.contains("\t")) {
      StringTokenizer st = new StringTokenizer(sig, "\t");
      StringBuilder buffer = new StringBuilder();
      while (st.hasMoreTokens()) {
        buffer.append(st.nextToken());

        if (st.hasMoreTokens()) {
          if (styled) {
            ArrowTextFormatter.appendRightArrow(buffer, true);
          } else {
            ArrowTextFormatter.appendLeftArrow(buffer, true);
          }
        }
      }
      return buffer.toString();
    }
    return sig;
  }

  /**
   * Appends " <arrow> ". The styled glyph is used only when it is requested and the label font can
   * display it; otherwise "<-" is used.
   */
  public static void appendLeftArrow(StringBuilder buffer, boolean styled) {
    buffer.append(" ");
    if (styled && leftArrowSupported) {
      buffer.append(leftArrowStyled);
    } else {
      buffer.append("<-");
    }
    buffer.append(" ");
  }

  public static void appendRightArrow(StringBuilder buffer, boolean styled) {
    buffer.append(" ");
    if (styled && rightArrowSupported) {
      buffer.append(rightArrowStyled);
    } else {
      buffer.append("->");
    }
    buffer.append(" ");
  }

  /**
   * Checked once when the class loads, against the Label.font that UIManager has at that moment.
   */
  private final static boolean leftArrowSupported = UIManager.getFont("Label.font").canDisplay('\u2190');
  private final static boolean rightArrowSupported = UIManager.getFont("Label.font").canDisplay('\u2192');

  private static final char LEFT_ARROW = '\u2190';
  private final static String leftArrowStyled = "{\u2190:b,pe,f:(128,128,128)}";

  private static final char RIGHT_ARROW = '\u2192';
  private final static String rightArrowStyled = "{\u2192:b,pe,f:(128,128,128)}";

  private final boolean styled;

  public ArrowTextFormatter(boolean styled) {
    this.styled = styled;
  }

  @Override
  public String format(FormattedValue value) {
    return value.toString();
  }

  @Override
  public boolean appendColumn(StringBuilder buffer, String colValue, int index, boolean addWhiteSpace, boolean useStyledText) {
    if (index > 0) {
      appendLeftArrow(buffer, styled);
    }
    if (index == 5) {
      if (!styled) {
        buffer.append("...");
      }
      return false;
    }
    int i = colValue.lastIndexOf(' ');
    if (addWhiteSpace && i != -1) {
      String s = colValue.substring(0, i);
      buffer.append(styleText(s, useStyledText));
    } else {
      buffer.append(styleText(colValue, useStyledText));
    }
    return index < 5;
  }

  @Override
  public boolean isStyled() {
    return styled;
  }

  /**
   * Escapes only when this formatter emits styled markup but the caller's text is not already
   * styled markup.
   */
  private String styleText(String s, boolean useStyledText) {
    return styled && !useStyledText ? StyledLabelUtil.escape(s) : s;
  }
}
