/*
 * List cell renderer that shows a ThreadStatus2 as a StatusFilter swatch plus text built with
 * StyledLabelBuilder. The text depends on two settings pushed in by ThreadStatusChooser. When a
 * ThresholdSettings filter is set, NET_IO shows the socket I/O label. Without a filter, RUNNING
 * shows a localized running message when notAvailable is on. unavailableText decides which
 * statuses get the bracketed suffix.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.UiConstants;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;

import javax.swing.JList;

/**
 * Renders a ThreadStatus2 as a color icon plus styled text. When statuses are marked
 * unavailable, a gray bracketed suffix is appended.
 */
public class ThreadRenderer extends StyledListCellRenderer
{
    private StatusFilter statusIcon;
    private ThresholdSettings filter;
    private boolean notAvailable;

    public ThreadRenderer()
    {
        // One icon instance is recolored for every row rather than created per row.
        statusIcon = new StatusFilter();
        setIconTextGap(8);
        putClientProperty("preventPureStroke", true);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        if (list!=null)
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // Values must be ThreadStatus2; a null value leaves the previous icon and text in place.
        ThreadStatus2 status = (ThreadStatus2) value;
        if (status!=null)
        {
            statusIcon.setStatus(status);
            setIcon(statusIcon);

            // The renderer is shared across rows, so styles from the previous row are cleared
            // first.
            clearStyleRanges();

            StyledLabelBuilder builder = new StyledLabelBuilder();
            String text = statusText(status);
            builder.add(text);

            String unavailable = unavailableText(status);
            if (unavailable!=null)
            {
                // Guarantees exactly one space between the label and the bracket when the label
                // has no trailing space.
                if (!text.endsWith(" "))
                    builder.add(" ");
                builder.add("[" + unavailable + "] ", UiConstants.grayColor);
            }
            builder.configure(this);
        }
        return this;
    }

    private String statusText(ThreadStatus2 status)
    {
        String text;

        // Only whether a filter is set matters here; its settings are not read.
        if (filter!=null)
        {
            if (status==ThreadStatus2.NET_IO)
                text = com.zendeno.core.heap2.ThreadStatus2.SOCKET_IO_LABEL;
            else
                text = status.getLabel();
        }
        else
        {
            if (notAvailable && status== ThreadStatus2.RUNNING)
                text = FrontendMessages.getMessage("thread.status.running");
            else
                text = status.getLabel();
        }
        return text;
    }

    private String unavailableText(ThreadStatus2 status)
    {
        String unavailable = null;
        // With notAvailable on, every status except RUNNING and ALL gets the suffix.
        if (notAvailable && status!= ThreadStatus2.RUNNING && status!= ThreadStatus2.ALL)
            unavailable = FrontendMessages.getMessage("not.available.label");
        return unavailable;
    }

    public ThresholdSettings getFilter()
    {
        return filter;
    }

    /**
     * Does not repaint; ThreadStatusChooser.setFilter fires the change event afterwards.
     */
    public void setFilter(ThresholdSettings filter)
    {
        this.filter = filter;
    }

    public boolean isNotAvailable()
    {
        return notAvailable;
    }

    public void setNotAvailable(boolean notAvailable)
    {
        this.notAvailable = notAvailable;
    }
}
