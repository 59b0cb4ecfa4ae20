/*
 * Renders each thread-state choice as its legend swatch plus a label, and appends a gray "not
 * available" tag when the unavailable flag is set. The filter and unavailable flags are plain
 * fields read at paint time. A change to them shows only after the list repaints, which
 * ThreadStatusChooser triggers.
 */
package com.zendeno.frontend.d.b.thread;

import com.welneria.framework.gui.UiConstants;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.core.heap2.ThreadStatus2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;

import javax.swing.JList;

public class ThreadStatusRenderer extends StyledListCellRenderer {

    private ThreadStatusLegend legend = new ThreadStatusLegend();
    private ThresholdSettings filter;
    private boolean unavailable;

    public ThreadStatusRenderer() {
        setIconTextGap(8);
        putClientProperty("preventPureStroke", true);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // With a null list, the superclass setup is skipped and only the icon and styled text are
        // set.
        if (list != null) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
        CallTreeScope status = (CallTreeScope) value;
        if (status != null) {
            legend.setStatus(status);
            setIcon(legend);

            clearStyleRanges();
            StyledLabelBuilder builder = new StyledLabelBuilder();

            String text = statusText(status);
            builder.add(text);

            String tagText = notAvailableText(status);
            if (tagText != null) {
                // Keeps exactly one space before the tag, e.g. "Blocked" becomes "Blocked [tag] ".
                if (!text.endsWith(" ")) {
                    builder.add(" ");
                }
                builder.add("[" + tagText + "] ", UiConstants.grayColor);
            }

            builder.configure(this);
        }

        return this;
    }

    private String statusText(CallTreeScope status) {
        // A set filter takes precedence: only NET_IO then gets a special label, and the
        // unavailable case is not consulted.
        if (filter != null) {
            if (status == CallTreeScope.NET_IO) {
                return ThreadStatus2.SOCKET_IO_LABEL;
            }
        } else if (unavailable) {
            if (status == CallTreeScope.RUNNING) {
                return FrontendMessages.getMessage("thread.status.running");
            }
        }

        return status.getLabel5();
    }

    private String notAvailableText(CallTreeScope status) {
        // While unavailable, every state except RUNNING and ALL is tagged.
        if (unavailable && status != CallTreeScope.RUNNING && status != CallTreeScope.ALL) {
            return FrontendMessages.getMessage("not.available.label");
        }
        return null;
    }

    public ThresholdSettings getFilter() {
        return filter;
    }

    public void setFilter(ThresholdSettings filter) {
        this.filter = filter;
    }

    public boolean isUnavailable() {
        return unavailable;
    }

    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }
}
