/*
 * Builds display text and icons for probe events. The stack-trace description and the icon exist
 * only for the persistence probe; every other probe gets null. formatLabel and stripLabelPrefix
 * act only when the probe config formats payload operations and the label is a known event name.
 * Otherwise formatLabel just escapes the label and stripLabelPrefix returns it unchanged.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.frontend.probes2.PersistenceIcons;
import com.zendeno.settings.Probe2;

import javax.swing.Icon;

public class EventLabels {
    public static String getStackTraceDescription(Probe2 probe, boolean useBacktraces) {
        if (probe == Probe2.PERSISTENCE) {
            // The text depends on useBacktraces. The explanation with its default HTML list
            // follows after a double line break, and the whole text is wrapped by htmlDivWithWidth
            // with width 400.
            return SwingUtils.htmlDivWithWidth(400, (useBacktraces ? CommonMessages
                    .getString("async.backtraces.description") : CommonMessages //$NON-NLS-1$
                            .getString("async.stacktrace.description")) //$NON-NLS-1$
                    + SwingUtils.doubleLineBreak()
                    + CommonMessages.getHtml("async.stacktrace.explanation", //$NON-NLS-1$
                            "<p>A stack trace shows</p>" + "<ul>" //$NON-NLS-1$ //$NON-NLS-2$
                                    + "<li>where the entity has been <b>acquired</b>, " //$NON-NLS-1$
                                    + "if it already existed</li>" //$NON-NLS-1$
                                    + "<li>where the entity has been <b>persisted</b>, " //$NON-NLS-1$
                                    + "if it is newly created</li>" //$NON-NLS-1$
                                    + "</ul>")); //$NON-NLS-1$
        }
        return null;
    }

    public static Icon getIcon(String text, Probe2 probe, FrontendProbeMetaData config) {
        if (probe == Probe2.PERSISTENCE) {
            // The icon is chosen by the label's index among the event metadata names.
            return PersistenceIcons.getIconForOperation(config.getEventMetaData().indexOfName(text));
        }
        return null;
    }

    public static String formatLabel(String label, FrontendProbeMetaData config) {
        if (config.isFormatPayloadOperation() && config.getEventMetaData().indexOfName(label) > -1) {
            // The label is split at its first colon, and only when text follows it. For example
            // "persist:Order" gives the operation "persist:" and the entity "Order", while
            // "persist:" alone falls through to plain escaping.
            int index = label.indexOf(':');
            if (index > -1 && index < label.length() - 1) {
                String operation = label.substring(0, index + 1);
                String entityClass = label.substring(index + 1);

                StringBuilder builder = new StringBuilder();
                builder.append("{"); //$NON-NLS-1$
                // Produces {operation:b,color}entity, so the operation is shown bold in the
                // highlight color. Colons inside the operation are escaped so they are not read as
                // the separator before the style.
                builder.append(operation.replaceAll(":", "\\\\:")); //$NON-NLS-1$ //$NON-NLS-2$
                builder.append(":b"); //$NON-NLS-1$
                builder.append(","); //$NON-NLS-1$
                builder.append(SwingUtils.toJideColorString(ThemeColors.HIGHLIGHT_COLOR));
                builder.append("}"); //$NON-NLS-1$
                builder.append(StyledLabelUtil.escape(entityClass));

                return builder.toString();
            }
        }
        return StyledLabelUtil.escape(label);
    }

    public static String stripLabelPrefix(String label, FrontendProbeMetaData config) {
        if (config.isFormatPayloadOperation() && config.getEventMetaData().indexOfName(label) > -1) {
            int index = label.indexOf(':');
            if (index > -1 && index < label.length() - 1) {
                // Drops the colon and the one character after it. For example "persist: Order"
                // gives "Order".
                return label.substring(index + 2);
            }
        }
        return label;
    }
}
