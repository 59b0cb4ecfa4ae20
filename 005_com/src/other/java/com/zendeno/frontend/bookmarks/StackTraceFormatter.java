/*
 * Turns recorded stack frames, given as ObjectLocations or bare method ids, into display labels
 * via SessionPanel.getMethodLabel, either joined into one string or added to a list model. Frames
 * whose method id is 0 or whose label is null are skipped, and list models that end up empty get
 * NO_STACK_TRACE_TEXT as a placeholder. Line numbers are appended as " (line: N)", except that
 * lines in a few fixed ranges are dropped for methods whose class has a special trace mode.
 */
package com.zendeno.frontend.bookmarks;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.SessionPanel;

import java.util.List;

import javax.swing.DefaultListModel;

public abstract class StackTraceFormatter {
  public static final String LINE_PREFIX = " (line: ";
  public static final int DEFAULT_MAX_FRAMES = 10;
  public static final String NO_STACK_TRACE_TEXT = "<no stack trace was recorded>";

  /**
   * Never elides, since trimLong is passed as false.
   */
  public static String formatTrace(SessionPanel cv, List<ObjectLocation> stackTrace, String separator, boolean escapeHtml) {
    return formatTrace(cv, stackTrace, separator, escapeHtml, false);
  }

  public static String formatTrace(SessionPanel cv, List<ObjectLocation> stackTrace, String separator,
                                   boolean escapeHtml, boolean trimLong) {
    return formatTraceWithElision(cv, stackTrace, separator, escapeHtml, trimLong, DEFAULT_MAX_FRAMES);
  }

  /**
   * With trimLong, only the first and last maxLength / 2 frames are kept, and the gap gets one
   * separator plus "...". Example: 25 frames with maxLength 10 prints indices 0-4 and 20-24, while
   * 5-19 become a single ellipsis. An odd maxLength rounds down, so 7 keeps 3 at each end.
   */
  public static String formatTraceWithElision(SessionPanel cv, List<ObjectLocation> stackTrace,
                                              String separator, boolean escapeHtml,
                                              boolean trimLong, int maxLength) {
    StringBuilder buf = new StringBuilder();
    boolean ellipsisAdded = false;
    for (int i = 0; i < stackTrace.size(); i++) {
      if (trimLong && i >= maxLength / 2 && i < stackTrace.size() - maxLength / 2) {
        if (!ellipsisAdded) {
          buf.append(separator).append("...");
          ellipsisAdded = true;
        }
        continue;
      }
      ellipsisAdded = false;
      ObjectLocation location = stackTrace.get(i);
      String methodLabel = formatFrame(cv, location, escapeHtml, AggregationLevel.METHOD);
      if (methodLabel != null) {
        // Separators go before every frame except index 0, so when frame 0 has a label the result
        // has no leading or trailing separator.
        if (i > 0) {
          buf.append(separator);
        }
        buf.append(methodLabel);
      }
    }
    return buf.toString();
  }

  public static void populateModelFromIds(SessionPanel cv, DefaultListModel<Object> stackTrace, long[] stackTraceIds) {
    if (stackTraceIds != null) {
      for (long methodId : stackTraceIds) {
        String methodLabel = formatMethodId(cv, methodId, (short) 0, false, AggregationLevel.METHOD);
        if (methodLabel != null) {
          stackTrace.addElement(methodLabel);
        }
      }
    }
    addPlaceholderIfEmpty(stackTrace);
  }

  public static void populateModel(SessionPanel cv, DefaultListModel<Object> stackTrace, List<ObjectLocation> stackTraceLocations) {
    populateModel(cv, stackTrace, stackTraceLocations, AggregationLevel.METHOD);
  }
  public static void populateModel(SessionPanel cv, DefaultListModel<Object> stackTrace, List<ObjectLocation> stackTraceLocations,
                                   AggregationLevel level) {
    for (ObjectLocation location : stackTraceLocations) {
      String methodLabel = formatFrame(cv, location, false, level);
      if (methodLabel != null) {
        stackTrace.addElement(methodLabel);
      }
    }
    addPlaceholderIfEmpty(stackTrace);
  }

  // Line numbers in these ranges are checked against the method's kind before they are shown
  private static boolean isHiddenLine(short line) {
    final int offset = 10;
    // Covers lines up to 30, 150 to 160 and 1000 to 1010 inclusive.
    return line <= 20 + offset ||
        line >= 150 && line <= 150 + offset ||
        line >= 1000 && line <= 1000 + offset;
  }

  private static String formatFrame(SessionPanel cv, ObjectLocation location, boolean escapeHtml, AggregationLevel level) {
    String methodLabel = formatMethodId(cv, location.getAddress(), location.getLineNumber(), escapeHtml, level);
    if (methodLabel != null) {
      short lineNumber = location.getLineNumber();
      if (lineNumber > 0) {
        boolean showLine = true;
        // For lines in those ranges, the line is hidden only when a method descriptor with a class
        // ref is found and its trace mode is a special kind; if either is missing, the line stays.
        if (isHiddenLine(lineNumber)) {
          MethodDescriptor2 methodDesc = cv.findMethodDesc(location.getAddress());
          if (methodDesc != null && methodDesc.getClassRef() != null) {
            showLine = !NodeKind.isSpecialKind(methodDesc.getClassRef().getTraceMode());
          }
        }
        if (showLine) {
          methodLabel += LINE_PREFIX + lineNumber + ")";
        }
      }
    }
    return methodLabel;
  }

  private static void addPlaceholderIfEmpty(DefaultListModel<Object> stackTrace) {
    if (stackTrace.getSize() == 0) {
      stackTrace.addElement(NO_STACK_TRACE_TEXT);
    }
  }

  private static String formatMethodId(SessionPanel cv, long methodId, short lineNr, boolean escapeHtml,
                                       AggregationLevel level) {
    if (methodId == 0) {
      return null;
    }
    String label = cv.getMethodLabel(methodId, lineNr, level);
    // Only angle brackets are escaped; other characters pass through unchanged.
    if (escapeHtml && label != null) {
      label = label.replaceAll("<", "&lt;");
      label = label.replaceAll(">", "&gt;");
    }
    return label;
  }
}
