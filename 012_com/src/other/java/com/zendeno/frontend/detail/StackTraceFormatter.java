/*
 * Turns stack frames, given as method ids or IdFlags records, into method descriptions at METHOD
 * aggregation level. The descriptions are either joined into one string or added as items of a
 * Swing list model. A frame id of 0, or an id for which MainViewPanel returns no description, is
 * dropped. The list variants add a placeholder item when the list model is still empty afterwards.
 */
package com.zendeno.frontend.detail;

import com.zendeno.core.model.IdFlags;
import com.zendeno.core.comm.settings.AggregationSettings;
import com.zendeno.frontend.MainViewPanel;

import java.util.List;

import javax.swing.DefaultListModel;

/**
 * Creates text for stack traces.
 */
public abstract class StackTraceFormatter {
    public static String formatFrames(MainViewPanel mainViewPanel, long[] frames, String prefix, boolean escapeHtml) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < frames.length; i++) {
            long frame = frames[i];
            String frameToText = frameToText(mainViewPanel, frame, escapeHtml);
            if (frameToText != null) {
                if (i > 0) {
                    // The prefix goes before every kept frame except the one at index 0.
                    buffer.append(prefix);
                }
                buffer.append(frameToText);
            }
        }
        return buffer.toString();
    }

    public static void addFrameIds(MainViewPanel mainViewPanel, DefaultListModel listModel, long[] frames) {
        for (long frame : frames) {
            String frameToText = frameToText(mainViewPanel, frame, false);
            if (frameToText != null) {
                listModel.addElement(frameToText);
            }
        }
        addPlaceholderIfEmpty(listModel);
    }

    private static String frameToText(MainViewPanel mainViewPanel, Long frame, boolean escapeHtml) {
        // An id of 0 marks an empty frame.
        if (frame.longValue() == 0) {
            return null;
        }
        String formatted = mainViewPanel.getMethodDescription(frame, AggregationSettings.METHOD);
        // With escapeHtml, only < and > are replaced by entities, so the text can sit inside HTML
        // markup.
        if (escapeHtml && formatted != null) {
            return formatted.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }
        return formatted;
    }

    public static void addFrameRecords(MainViewPanel mainView, DefaultListModel listModel, List<IdFlags> stackTrace) {
        for (IdFlags record : stackTrace) {
            Long frame = record.getId();
            String frameToText = frameToText(mainView, frame, false);
            if (frameToText != null) {
                listModel.addElement(frameToText);
            }
        }
        addPlaceholderIfEmpty(listModel);
    }

    private static void addPlaceholderIfEmpty(DefaultListModel listModel) {
        // The check looks at the whole list, so a list that already held items gets no placeholder
        // even when no frame was added.
        if (listModel.getSize() == 0) {
            listModel.addElement("<no stack trace was recorded>");
        }
    }
}
