package com.zendeno.frontend.stacktrace;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.SessionView;

import java.util.List;

import javax.swing.DefaultListModel;

/**
 * Turns recorded frame addresses into text for labels and list models.
 */
public abstract class StackTraceFormatter {
    
    /**
     * StackTraceList strips this suffix when parsing, so both must stay identical.
     */
    public static final String LINE_SUFFIX = " (line: "; 
    
    public static final int DEFAULT_MAX_FRAMES = 10;
    
    public static final String EMPTY_TRACE_MESSAGE = "<no stack trace was recorded>";

    /**
     * @param session The session view.
     * @param frames A list of frames.
     * @param delimiter The delimiter to use when concatenating the frames.
     * @param escapeHtml Whether to escape '&lt;' and '&gt;'.
     * @return the formatted stack trace.
     */
    public static String formatTrace(SessionView session, List<ObjectLocation> frames, String delimiter, boolean escapeHtml) {
        return formatTrace(session, frames, delimiter, escapeHtml, false);
    }
    
    /**
     * @param session The session view.
     * @param frames A list of frames.
     * @param delimiter The delimiter to use when concatenating the frames.
     * @param escapeHtml Whether to escape '&lt;' and '&gt;'.
     * @param truncate Whether to truncate the stack trace to a default maximum depth if it is too long
     * @return the formatted stack trace.
     */
    public static String formatTrace(SessionView session, List<ObjectLocation> frames, String delimiter, boolean escapeHtml,
            boolean truncate) {
        return formatTrace(session, frames, delimiter, escapeHtml, truncate, DEFAULT_MAX_FRAMES);
    }
    
    /**
     * @param session The session view.
     * @param frames A list of frames.
     * @param delimiter The delimiter to use when concatenating the frames.
     * @param escapeHtml Whether to escape '&lt;' and '&gt;'.
     * @param truncate Whether to truncate the stack trace if it is too long
     * @param maxFrames Number of frames shown, if truncated.
     * @return the formatted stack trace.
     */
    public static String formatTrace(SessionView session, List<ObjectLocation> frames, String delimiter, boolean escapeHtml,
            boolean truncate, int maxFrames) {
        StringBuilder sb = new StringBuilder();
        boolean isTruncated = false;
        for (int i = 0; i < frames.size(); i++) {
            // With truncation, keeps the first maxFrames/2 and last maxFrames/2 frames and emits
            // one "..." for the gap. Example: 30 frames and max 10 keep indices 0-4 and 25-29.
            if (truncate && i >= maxFrames / 2 && i < frames.size() - maxFrames / 2) {
                if (!isTruncated) {
                    isTruncated = true;
                    sb.append(delimiter).append("...");
                }
                continue;
            }
            isTruncated = false;
            String text = formatFrame(session, frames.get(i), escapeHtml, AggregationLevel.METHOD);
            if (text != null) {
                // Frames with a null text add no delimiter, but a later frame still gets one when
                // its index is above zero, so skipped first frames can leave a leading delimiter.
                if (i > 0) {
                    sb.append(delimiter);
                }
                sb.append(text);
            }
        }
        return sb.toString(); 
    }

    public static void fillModel(SessionView session, DefaultListModel<Object> model, long[] addresses) {
        if (addresses != null) {
            for (long address : addresses) {
                String text = formatAddress(session, address, false, AggregationLevel.METHOD);
                if (text != null) {
                    model.addElement(text);
                }
            }
        }
        // An empty result gets the placeholder that StackTraceList shows as an overlay.
        addPlaceholderIfEmpty(model);
    }

    public static void fillModel(SessionView session, DefaultListModel<Object> model, List<ObjectLocation> frames) {
        fillModel(session, model, frames, AggregationLevel.METHOD);
    }

    public static void fillModel(SessionView session, DefaultListModel<Object> model, List<ObjectLocation> frames,
                                 AggregationLevel aggregationLevel) {
        for (ObjectLocation frame: frames) {
            String text = formatFrame(session, frame, false, aggregationLevel);
            if (text != null) {
                model.addElement(text);
            }
        }
        addPlaceholderIfEmpty(model);
    }

    private static String formatFrame(SessionView session, ObjectLocation frame, boolean escapeHtml, AggregationLevel aggregationLevel) {
        String text = formatAddress(session, frame.getAddress(), escapeHtml, aggregationLevel);
        if (text != null) {
            short line = frame.getLineNumber();
            // Only positive line numbers are appended.
            if (line > 0) {
                text += LINE_SUFFIX + line + ')';
            }
        }
        return text;
    }

    private static void addPlaceholderIfEmpty(DefaultListModel<Object> model) {
        if (model.getSize() == 0) {
            model.addElement(EMPTY_TRACE_MESSAGE);
        }
    }

    private static String formatAddress(SessionView session, long address, boolean escapeHtml, AggregationLevel aggregationLevel) {
        // Address zero means no method and the frame is skipped.
        if (address == 0) {
            return null;
        }
        String text = session.describeMethod(address, aggregationLevel);
        if (escapeHtml && (text != null)) {
            return text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }
        return text;
    }

}
