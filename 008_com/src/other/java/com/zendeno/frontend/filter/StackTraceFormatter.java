/*
 * Turns stack traces, given as MethodLocation frames or as bare method ids, into method names
 * looked up at METHOD aggregation level in the session. The names are either joined into one
 * string with a separator, with optional HTML escaping, or appended one per entry to a list model.
 * Ids of 0 are skipped in both forms, and the list form adds a placeholder entry when the model
 * ends up empty.
 */
package com.zendeno.frontend.filter;

import com.zendeno.core.model.MethodLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.SessionViewPanel;

import java.util.List;

import javax.swing.DefaultListModel;

public abstract class StackTraceFormatter {
    /**
     * Appended as " (line: N)" by fillModelFromFrames; StackTraceList.parseLocation cuts text at
     * its last occurrence to recover the method signature.
     */
    public static final String LINE_SUFFIX = " (line: ";

    public static String formatStackTrace(SessionViewPanel session,
                                          List<MethodLocation> stackTraceList,
                                          String separator,
                                          boolean escapeHTML) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < stackTraceList.size(); ++j) {
            MethodLocation methodLocation = stackTraceList.get(j);
            long methodId = methodLocation.getId();
            String item = resolveMethodName(session, methodId, escapeHTML);
            if (item == null) {
                continue;
            }
            // The separator goes before every item whose index is above 0, including items that
            // come after skipped ones.
            if (j > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static String formatStackTraceIds(SessionViewPanel session,
                                             long[] stackTraceList,
                                             String separator,
                                             boolean escapeHTML) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < stackTraceList.length; ++j) {
            long methodId = stackTraceList[j];
            String item = resolveMethodName(session, methodId, escapeHTML);
            if (item == null) {
                continue;
            }
            if (j > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * A null trace is treated like an empty one. The model is not cleared, so entries are added
     * after any existing ones.
     */
    public static void fillModelFromIds(SessionViewPanel session, DefaultListModel model, long[] trace) {
        if (trace != null) {
            for (long methodId : trace) {
                String item = resolveMethodName(session, methodId, false);
                if (item != null) {
                    model.addElement(item);
                }
            }
        }
        // Runs after filling, so the placeholder appears only when neither earlier entries nor
        // this trace added anything.
        addPlaceholderIfEmpty(model);
    }

    public static void fillModelFromFrames(SessionViewPanel session, DefaultListModel model, List<MethodLocation> trace) {
        for (MethodLocation methodLocation : trace) {
            long methodId = methodLocation.getId();
            String item = resolveMethodName(session, methodId, false);
            short lineNumber = methodLocation.getLineNumber();
            if (lineNumber > 0) {
                item += LINE_SUFFIX + lineNumber + ")";
            }
            if (item != null) {
                model.addElement(item);
            }
        }
        addPlaceholderIfEmpty(model);
    }

    /**
     * The placeholder text has no '(' , so StackTraceList.parseLocation returns null for it and
     * the source and bytecode actions stay off.
     */
    private static void addPlaceholderIfEmpty(DefaultListModel model) {
        if (model.getSize() == 0) {
            model.addElement("<no stack trace was recorded>");
        }
    }

    private static String resolveMethodName(SessionViewPanel session,
                                     Long methodId,
                                     boolean escapeHTML) {
        // Id 0 yields null, and every caller skips null results.
        if (methodId == 0) {
            return null;
        }
        String item = session.getMethodName(methodId, AggregationLevel.METHOD);
        if (escapeHTML && item != null) {
            // Escapes angle brackets so names display literally in HTML, e.g. "List<String>"
            // becomes "List&lt;String&gt;".
            item = item.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }
        return item;
    }
}
