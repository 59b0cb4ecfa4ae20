/*
 * Column that shows each record's start time or, for event records, the probe name and event type.
 * getValue returns the record itself, so the renderer can branch on its runtime class. A
 * ProbeEvent gets the events icon and styled probe and event-type text. Any other ProbeRecord goes
 * to a SortHeaderRenderer, which formats the timestamp in milliseconds using the view's time
 * offset. The renderer also implements ListAppender, forwarding exported text to that time
 * renderer. The default sort is descending, and the column key is "probeType" for event-type keys
 * and "startTime" for all others.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.SvgIcon;
import com.welneria.framework.gui.cells.StyledCellRenderer;
import com.welneria.framework.gui.cells.StyledConfig;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.agent.probe.data.ProbeRecord;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.data.model.TimeFormats;
import com.zendeno.frontend.data.model.grid.ColumnKey;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.grid.ListAppender;
import com.zendeno.frontend.grid.SortOrder;
import com.zendeno.frontend.views.base.renderers.SortHeaderRenderer;
import com.zendeno.frontend.probeview.SessionProbeConfig;
import com.zendeno.frontend.probeview2.AbstractEventsView;
import com.zendeno.frontend.probeview2.EventTypeKey;

import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class StartTimeColumn extends BaseColumn
{
    /**
     * Loaded once and shared by every instance of this column.
     */
    private static final SvgIcon eventIcon = Dialogs.loadIcon("events.svg");

    private SessionProbeConfig probe;

    public StartTimeColumn(SessionProbeConfig probeConfig, AbstractEventsView<?, ?> view)
    {
        this(Messages.get("start.time.column"), probeConfig, view);
    }

    public StartTimeColumn(String title, SessionProbeConfig probeConfig, AbstractEventsView<?,?> view)
    {
        super(title, view);
        probe = probeConfig;
        initialize();
    }

    @Override
    public ProbeRecord getValue(ProbeRecord bean)
    {
        // The whole record is the cell value because the renderer and appendValue each need more
        // than one of its fields.
        return bean;
    }

    @Override
    protected StyledCellRenderer createRenderer()
    {
        return new EventCellRenderer();
    }

    @Override
    protected boolean isHidden()
    {
        return false;
    }

    @Override
    public int getPreferredWidth()
    {
        return 200;
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.CUSTOM;
    }

    @Override
    public SortOrder getSortOrder()
    {
        return SortOrder.DESCENDING;
    }

    @Override
    protected int getSortPriority()
    {
        return 2;
    }

    @Override
    public String getColumnKey(ColumnKey key)
    {
        return key instanceof EventTypeKey ? "probeType" : "startTime";
    }

    @Override
    public int getAlignment()
    {
        return 2;
    }

    public class EventCellRenderer extends StyledCellRenderer implements ListAppender
    {
        private SortHeaderRenderer timeRenderer;

        public EventCellRenderer()
        {
            // One time renderer per cell renderer, built with the view's time offset and
            // millisecond unit at construction.
            timeRenderer = new SortHeaderRenderer(getView(), true, false, true, getView().getTimeOffset(), TimeFormats.Unit.MILLISECONDS);
        }

        @Override
        public void setConfig(StyledConfig config)
        {
            super.setConfig(config);
            // Keeps both renderers on the same config so the delegated time text is styled like
            // this label.
            timeRenderer.setConfig(config);
        }

        @Override
        public void appendText(List<String> l, String text)
        {
            timeRenderer.appendText(l, text);
        }

        @Override
        public void appendValue(List<String> l, Object value)
        {
            // Export appends the record's timestamp rather than the record, so the value must be a
            // ProbeRecord.
            timeRenderer.appendValue(l, Long.valueOf(((ProbeRecord)value).getTimestamp()));
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object probeRecord, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Alignment is reset on every call because the ProbeRecord branch copies the time
            // renderer's alignment, and this renderer is reused across rows.
            setHorizontalAlignment(SwingConstants.LEFT);

            // Tested first, so a value that is both a ProbeEvent and a ProbeRecord takes this
            // branch.
            if (probeRecord instanceof ProbeEvent)
            {
                ProbeEvent event = (ProbeEvent)probeRecord;
                int id = event.getProbeId();

                // Finds the event's probe by id through the session's probe structures, then takes
                // its config.
                SessionProbeConfig probeConfig = probe.getSession().getProbes().getStructures().getProbeById(id).getConfig();
                String text;
                if (probeConfig != null)
                {
                    // The event type name is looked up at offset 10, so event type 3 reads name
                    // 13; the JIDE styled-text markup draws the bracketed name in gray
                    // (128,128,128).
                    text = probeConfig.getName() + " {["
                            + probeConfig.getEventTypes().getName(10 + event.getEventType())
                            + "]:f:(128,128,128)}";
                }
                else
                {
                    text = "<unknown probe>";
                }

                setIcon(eventIcon);
                StyledLabelBuilder.setStyledText(this, text);
            }
            else if (probeRecord instanceof ProbeRecord)
            {
                ProbeRecord bean = (ProbeRecord)probeRecord;
                // Renders the timestamp with the time renderer, then copies its text, style
                // ranges, icon and alignment onto this label.
                timeRenderer.getTableCellRendererComponent(table, bean.getTimestamp(), isSelected, hasFocus, row, column);

                setText(timeRenderer.getText());
                setStyleRanges(timeRenderer.getStyleRanges());
                setIcon(timeRenderer.getIcon());
                setHorizontalAlignment(timeRenderer.getHorizontalAlignment());
            }
        }
    }
}
