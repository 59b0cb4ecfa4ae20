/*
 * Draws each thread state in a combo list as a state icon plus styled text. statusText swaps in a
 * socket label when a filter is set, or a running label when offline. In offline mode every state
 * except running and all also gets a bracketed hint. The filter and offline flags are read at
 * render time, so a change shows on the next repaint.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.GuiConstants;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.events.ProfilerServices;
import com.zendeno.core.model.ThreadStatus2;
import com.zendeno.core.source.threads.ThreadStateKind;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;

import javax.swing.JList;

/**
 * Renderer for thread states that adds "not available" labels in offline mode.
 *
 */
public class ThreadStatusRenderer extends StyledListCellRenderer {

    private ThreadStateIcon icon = new ThreadStateIcon();

    private ProfilerServices filter;
    private boolean offline;

    /**
     * Creates the renderer.
     */
    public ThreadStatusRenderer() {
        setIconTextGap(8);
        putClientProperty("preventPureStroke", Boolean.valueOf(true));
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {

        // A null list skips the base styling, and a null value leaves the previous icon and text
        // in place.
        if (list != null)
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        ThreadStateKind status = (ThreadStateKind) value;
        if (status != null) {
            icon.setState(status);
            setIcon(icon);
            // Clears the previous row's style ranges, because one renderer instance is reused for
            // every row.
            clearStyleRanges();
            
            StyledLabelBuilder builder = new StyledLabelBuilder();
            
            String text = statusText(status);
            builder.add(text);

            String notAvailable = notAvailableText(status);
            if (notAvailable != null) {
                // Avoids a double space when the label already ends in one.
                if (!text.endsWith(" ")) {
                    builder.add(" ");
                }
                builder.add("[" + notAvailable + "] ", GuiConstants.HINT_STYLE);
            }
            
            builder.configure(this);
        }
        
        return this;
    }

    private String statusText(ThreadStateKind status) {
        // A set filter takes precedence, so the offline running label is used only when no filter
        // is set.
        if (filter != null) {
            if (status == ThreadStateKind.NET_IO) {
                // adapt socket i/o label
                return ThreadStatus2.SOCKET_IO_LABEL;
            }
        } else if (offline && status == ThreadStateKind.RUNNING) {
            return FrontendMessages.getMessage("thread.status.running");
        }
        return status.getLabel();
    }

    private String notAvailableText(ThreadStateKind status) {
        if (offline && status != ThreadStateKind.RUNNING && status != ThreadStateKind.ALL) {
            // only "running" and "all" are available offline
            return com.zendeno.frontend.FrontendMessages.getMessage("not.available.label");
        }
        return null;
    }
    
    public ProfilerServices getFilter() {
        return filter;
    }

    public void setFilter(ProfilerServices filter) {
        this.filter = filter;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
    
}
