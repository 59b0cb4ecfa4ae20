/*
 * Static helpers that build the tooltip, the icon and the styled label text for entries of a
 * probe's stack trace. The tooltip and the icon apply only to persistence probes and are null for
 * any other probe type.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.frontend.j.icons.PersistenceIcons;
import com.zendeno.settings.ProbeType;

import javax.swing.Icon;

public class TraceLabels {

    public static String buildPersistenceTooltip(ProbeType probeType, boolean isHotSpot) {
        if (probeType != ProbeType.PERSISTENCE) {
            return null;
        }
        String text =
            "The back traces below are not directly associated with the actual execution of the hot spot. They show ";
        // Hot spots use the plural "back traces below" wording, other uses the singular "stack
        // trace above"; both continue with the same two-bullet table, wrapped in a 400-wide HTML
        // div.
        if (!isHotSpot) {
            text = "The stack trace above is not directly associated with the actual execution of the operation. It "
                + "shows ";
        }
        text += "<table border=\"0\" style=\"padding-top:5px\" cellspacing=\"0\">" +
            "<tr><td>&bull;</td><td>where the entity has been <b>acquired</b>, if it already existed</td></tr>" +
            "<tr><td>&bull;</td><td>where the entity has been <b>persisted</b>, if it is newly created</td></tr></table>";
        return SwingLafUtils.htmlDivWrap(400, text);
    }

    public static Icon persistenceIcon(String text, ProbeType probeType, Probe3 probe) {
        if (probeType != ProbeType.PERSISTENCE) {
            return null;
        }
        // The icon is chosen by the text's index in the probe's event metadata.
        return PersistenceIcons.getPersistenceIcon(probe.getEventMetaData().getIndex(text));
    }

    public static String formatLabel(String text, Probe3 probe) {
        // Only for payload-formatting probes whose text is a known metadata entry. Everything up
        // to and including the first colon becomes a bold grey run with its colons escaped, and
        // the rest is escaped as plain text. For example, "Entity: Foo" yields
        // "{Entity\::b,f:(80,80,80)}" followed by the escaped " Foo".
        if (probe.isFormatPayloadOperation() && (probe.getEventMetaData().getIndex(text) > -1)) {
            int pos = text.indexOf(':');
            // If there is no colon, or the colon is the last character, the whole text falls back
            // to plain escaping.
            if (pos > -1 && pos < text.length() - 1) {
                return "{" + text.substring(0, pos + 1).replaceAll(":", "\\\\:") + ":b,f:(80,80,80)}"
                        + StyledLabelUtil.escape(text.substring(pos + 1));
            }
        }
        return StyledLabelUtil.escape(text);
    }

}
