/*
 * Renders a DiffValue as text: a signed absolute difference, a signed percentage, or one followed
 * by the other in parentheses when compact is set. appendDiff chooses the order from the display
 * type and uses appendValues and appendPercentage to write the parts. getDisplayValue returns the
 * plain number behind the same choice.
 */
package com.zendeno.frontend.view.diff;

import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.chart.options.UnitFamily;

public class DiffFormatter {
  public static String formatDiff(DiffValue value, DifferenceDisplayType showPercentages, CallTree tree, UnitFamily type, boolean compact, boolean showSign) {
    StringBuilder sb = new StringBuilder();
    appendDiff(sb, value, showPercentages, tree, type, compact, showSign);
    return sb.toString();
  }
  
  public static void appendDiff(StringBuilder sb, DiffValue value, DifferenceDisplayType showPercentages, CallTree tree, UnitFamily type, boolean compact, boolean showSign) {
    // Asking for a sign forces value display, so the PERCENTAGES branch is reached only when
    // showSign is false.
    if (showSign) {
      showPercentages = DifferenceDisplayType.VALUES;
    }
    
    // VALUES with compact writes the value followed by " (+5 %)"-style text. PERCENTAGES with
    // compact writes the percentage followed by the value in parentheses. Without compact, both
    // cases write only the value.
    switch (showPercentages) {
      case VALUES :
        appendValues(sb, value, tree, type, false, showSign);
        if (compact) {
          appendPercentage(sb, value, true);
        }
        break;
        
      case PERCENTAGES :
        if (compact) {
          appendPercentage(sb, value, false);
        }
        appendValues(sb, value, tree, type, compact, showSign);
        break;
        
      default :
        throw new AssertionError(showPercentages);
    }
  }

  private static void appendValues(StringBuilder sb, DiffValue value, CallTree tree, UnitFamily type, boolean compact, boolean showSign) {
    if (compact) {
      sb.append(" (");
    }
    long absoluteDiff = value.getDelta();
    // Zero gets ± and positive values get +; nothing is added here for negatives.
    appendSign(sb, absoluteDiff);
    ValueFormatter.appendScaledValue(sb, absoluteDiff, tree, type, showSign);
    if (compact) {
      sb.append(")");
    }
  }

  private static void appendPercentage(StringBuilder sb, DiffValue value, boolean compact) {
    if (compact) {
      sb.append(" (");
    }
    float percentage = value.getPercentage();
    appendFloatSign(sb, percentage);
    if (Float.isInfinite(percentage)) {
      sb.append("Inf");
    } else {
      // The percentage is scaled by 100 and rounded, so 0.054 prints as 5, while an infinite value
      // prints "Inf" after its sign.
      sb.append(Math.round(percentage * 100));
    }
    sb.append(" %");
    if (compact) {
      sb.append(")");
    }
  }
  
  private static void appendSign(StringBuilder sb, long value) {
    if (value == 0) {
      sb.append('\u00b1');
    } else if (value > 0) {
      sb.append('+');
    }
  }
  
  private static void appendFloatSign(StringBuilder sb, float value) {
    if (value == 0) {
      sb.append('\u00b1');
    } else if (value > 0) {
      sb.append('+');
    }
  }
  
  /**
   * For PERCENTAGES, the scaled value is truncated toward zero rather than rounded. For example,
   * 0.057 gives 5 here, while appendPercentage prints 6. Infinity maps to 0.
   */
  public static long getDisplayValue(DiffValue value, DifferenceDisplayType showPercentages) {
    switch (showPercentages) {
      case VALUES :
        return value.getDelta();
        
      case PERCENTAGES :
        float percentage = value.getPercentage();
        if (Float.isInfinite(percentage)) {
          return 0;
        } else {
          return (long) (percentage * 100);
        }
        
      default :
        throw new AssertionError(showPercentages);
    }
  }
}
