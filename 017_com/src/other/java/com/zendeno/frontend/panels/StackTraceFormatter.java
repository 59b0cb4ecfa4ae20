/*
 * Static helpers that turn stack frames, given as records or as bare method ids, into method names
 * looked up in the profile data store. The names are either joined into one string or added to a
 * Swing list model. A frame id of zero counts as no frame and is skipped. List models that end up
 * empty get a placeholder entry.
 */
package com.zendeno.frontend.panels;

import com.zendeno.core.model.StackFrameRecord;
import com.zendeno.core.comm.types.NameKind;
import com.zendeno.frontend.ProfileDataStore;

import java.util.List;

import javax.swing.DefaultListModel;

public abstract class StackTraceFormatter {
    /**
     * StackTraceList cuts selected rows at this same literal before parsing them, so the two must
     * change together.
     */
    public static final String LINE_PREFIX = " (line: ";

    /**
     * The delimiter goes before each kept frame after index 0, e.g. ids [A, 0, B] with ", " give
     * "A, B". When escapeHtml is set, angle brackets in names become entities.
     */
    public static String joinFrames(ProfileDataStore dataStore, List<StackFrameRecord> stackTrace,
                                    String delimiter, boolean escapeHtml) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < stackTrace.size(); i++) {
            StackFrameRecord stackFrameRecord = stackTrace.get(i);
            String formatted = formatFrame(dataStore, stackFrameRecord.getMethodId(), escapeHtml);
            if (formatted != null) {
                if (i > 0) {
                    text.append(delimiter);
                }
                text.append(formatted);
            }
        }
        return text.toString();
    }

    public static String joinFrameIds(ProfileDataStore dataStore, long[] stackTrace, String delimiter,
                                      boolean escapeHtml) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < stackTrace.length; i++) {
            String formatted = formatFrame(dataStore, stackTrace[i], escapeHtml);
            if (formatted != null) {
                if (i > 0) {
                    text.append(delimiter);
                }
                text.append(formatted);
            }
        }
        return text.toString();
    }

    public static void fillModel(ProfileDataStore dataStore, DefaultListModel model, long[] stackTrace) {
        // A null trace adds nothing, so the model gets only the placeholder.
        if (stackTrace != null) {
            for (long frameId : stackTrace) {
                String formattedFrame = formatFrame(dataStore, frameId, false);
                if (formattedFrame != null) {
                    model.addElement(formattedFrame);
                }
            }
        }

        addPlaceholderIfEmpty(model);
    }

    public static void fillModelWithLines(ProfileDataStore dataStore, DefaultListModel model,
                                          List<StackFrameRecord> stackFrames) {
        for (StackFrameRecord stackFrameRecord : stackFrames) {
            String formattedFrame = formatFrame(dataStore, stackFrameRecord.getMethodId(), false);
            short line = stackFrameRecord.getLineNumber();
            if (line > 0) {
                formattedFrame = formattedFrame + LINE_PREFIX + line + ")";
            }
            if (formattedFrame != null) {
                model.addElement(formattedFrame);
            }
        }

        addPlaceholderIfEmpty(model);
    }

    /**
     * Adds the placeholder only to a model with no rows, so rows the caller added earlier also
     * prevent it.
     */
    private static void addPlaceholderIfEmpty(DefaultListModel model) {
        if (model.getSize() == 0) {
            model.addElement("<no stack trace was recorded>");
        }
    }

    /**
     * The long argument is boxed to Long and then unboxed again for the zero test. A null name
     * from the store is passed through, and callers skip it.
     */
    private static String formatFrame(ProfileDataStore dataStore, Long stackFrameId, boolean escapeHtml) {
        if (stackFrameId == 0) {
            return null;
        } else {
            String frame = dataStore.getName(stackFrameId, NameKind.METHOD);
            if (escapeHtml && frame != null) {
                frame = frame.replaceAll("<", "&lt;");
                frame = frame.replaceAll(">", "&gt;");
            }
            return frame;
        }
    }
}
