/*
 * Turns stack frames, given either as ProbeSample lists or as raw frame id arrays, into text using
 * the snapshot view's method descriptions. The format methods join descriptions into one string,
 * optionally HTML-escaped, while the fill methods append plain descriptions to a list model and
 * add a placeholder entry when the model ends up empty. A frame id of zero counts as no frame, and
 * frames whose description comes back null are left out.
 */
package com.zendeno.frontend.ui;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.ProbeSample;
import com.zendeno.frontend.SnapshotView;

import java.util.List;

import javax.swing.DefaultListModel;

public abstract class StackTraceFormatter {

  public static final String LINE_PREFIX = " (line: ";

  public static String formatFrames(SnapshotView view, List frames, String lineSeparator, boolean html) {
    StringBuilder stringBuffer = new StringBuilder();
    // Each frame's id is resolved through resolveFrame, so zero ids and unresolvable frames add no
    // text.
    for (int i = 0; i < frames.size(); i++) {
      ProbeSample frame = (ProbeSample) frames.get(i);
      String frameDescription = resolveFrame(view, frame.getId(), html);
      if (frameDescription != null) {
        if (i > 0) {
          stringBuffer.append(lineSeparator);
        }
        stringBuffer.append(frameDescription);
      }
    }
    return stringBuffer.toString();
  }

  public static String formatFrameIds(SnapshotView view, long[] frames, String lineSeparator, boolean html) {
    StringBuilder stringBuffer = new StringBuilder();
    for (int i = 0; i < frames.length; i++) {
      long frameId = frames[i];
      String frameDescription = resolveFrame(view, frameId, html);
      if (frameDescription != null) {
        if (i > 0) {
          stringBuffer.append(lineSeparator);
        }
        stringBuffer.append(frameDescription);
      }
    }
    return stringBuffer.toString();
  }

  public static void fillFromFrameIds(SnapshotView view, DefaultListModel model, long[] frames) {
    // A null array adds nothing, leaving only the placeholder check.
    if (frames != null) {
      for (long frameId : frames) {
        String frameDescription = resolveFrame(view, frameId, false);
        if (frameDescription != null) {
          model.addElement(frameDescription);
        }
      }
    }
    addPlaceholderIfEmpty(model);
  }

  public static void fillFromFrames(SnapshotView view, DefaultListModel model, List frames) {
    for (Object frame1 : frames) {
      ProbeSample frame = (ProbeSample) frame1;
      String frameDescription = resolveFrame(view, frame.getId(), false);
      // A positive weight is appended as a line suffix; for example weight 12 turns a description
      // into that description followed by " (line: 12)".
      short weight = frame.getWeight();
      if (weight > 0) {
        frameDescription += LINE_PREFIX + weight + ")";
      }
      if (frameDescription != null) {
        model.addElement(frameDescription);
      }
    }
    addPlaceholderIfEmpty(model);
  }

  /**
   * Checks the whole model, so a model that already held entries gets no placeholder even when no
   * frames were added; the fill methods append and never clear.
   */
  private static void addPlaceholderIfEmpty(DefaultListModel model) {
    if (model.getSize() == 0) {
      model.addElement("<no stack trace was recorded>");
    }
  }

  /**
   * The frame id is boxed here and unboxed for the zero test.
   */
  private static String resolveFrame(SnapshotView view, Long frameId, boolean html) {
    if (frameId == 0) {
      return null;
    } else {
      String frameDescription = view.describeMethod(frameId, GroupingType.METHOD);
      if (html && frameDescription != null) {
        // Escapes angle brackets so they appear as text in HTML output rather than being read as
        // tags.
        frameDescription = frameDescription.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
      }
      return frameDescription;
    }
  }

}
