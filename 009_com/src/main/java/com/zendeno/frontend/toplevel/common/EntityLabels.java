/*
 * Builds display text and icons for probe operations: persistence probes get an HTML explanation
 * and an icon chosen by event index, and operations of payload-formatting probes get their text up
 * to the first colon styled or stripped. Other input falls back to escaped text, the unchanged
 * operation, or null.
 */
package com.zendeno.frontend.toplevel.common;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.UiColors;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.frontend.probe.PersistenceIcons;
import com.zendeno.model.Probe2;

import javax.swing.Icon;

public class EntityLabels {
    public static String getPersistenceDescription(Probe2 probe, boolean backtraces) {
        if (probe == Probe2.PERSISTENCE) {
            String heading = backtraces
                    ? CommonViewsMessages.getString("async.backtraces.description")
                    : CommonViewsMessages.getString("async.stacktrace.description");
            String description = CommonViewsMessages.getHtml("async.stacktrace.explanation",
                    "<p>A stack trace shows</p>" +
                            "<ul><li>where the entity has been <b>acquired</b>, if it already existed</li>" +
                            "<li>where the entity has been <b>persisted</b>, if it is newly created</li></ul>");
            // Heading and explanation are joined with a paragraph break and wrapped as HTML at a
            // width of 400.
            return EdtRunner.wrapHtml(400, heading + EdtRunner.paragraphBreak() + description);
        } else {
            return null;
        }
    }

    public static Icon getPersistenceIcon(String operation, Probe2 probe, ProbeDescriptor summaryRecord) {
        if (probe == Probe2.PERSISTENCE) {
            int entityConfig = summaryRecord.getEventMetaData().getEventIndex(operation);
            return PersistenceIcons.iconFor(entityConfig);
        }
        return null;
    }

    public static String formatPayloadLabel(String operation, ProbeDescriptor type) {
        // Formatting applies only when the probe formats payloads and the operation is a known
        // event, with an index above -1.
        if (type.isFormatPayloadOperation() && type.getEventMetaData().getEventIndex(operation) > -1) {
            // the part up to the first colon is shown in bold with a separate color
            int index = operation.indexOf(':');
            // A colon is required and must not be the last character; "query:abc" gives
            // "{query\::b,COLOR}abc", with the colon escaped inside the styled bold prefix and
            // COLOR the secondary text color.
            if (index > -1 && index < operation.length() - 1) {
                String descriptor = operation.substring(0, index + 1).replaceAll(":", "\\\\:");
                String rest = operation.substring(index + 1);
                return "{" +
                        descriptor +
                        ":b," +
                        EdtRunner.toHtmlColor(UiColors.SECONDARY_TEXT) +
                        "}" +
                        StyledLabelUtil.escape(rest);
            }
        }
        return StyledLabelUtil.escape(operation);
    }

    public static String stripPayloadPrefix(String operation, ProbeDescriptor backward) {
        if (backward.isFormatPayloadOperation() && backward.getEventMetaData().getEventIndex(operation) > -1) {
            int index = operation.indexOf(':');
            if (index > -1 && index < operation.length() - 1) {
                // Skips the colon and the one character after it, so "query: abc" becomes "abc".
                return operation.substring(index + 2);
            }
        }
        return operation;
    }
}
