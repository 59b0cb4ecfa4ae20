/*
 * The column's value is the event itself, so the renderer can choose what to draw. Child events
 * show the source probe's name with its event type name in gray and an annotation icon. Other
 * events show their start time in milliseconds through a TimeValueFormatter. The source probe is
 * found by ID through the probe item's session, and an unknown ID shows a placeholder.
 */
package com.zendeno.frontend.columns;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.ChildEvent;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ui.components.TimeFormat;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probes.events.SecondaryEventRow;
import com.zendeno.frontend.views.filter.format.TimeValueFormatter;
import com.sylanex.base.widgets.renderers.StyledCellRenderer;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class StartTimeColumn extends ProbeColumn {
    /**
     * Loaded once for the class and reused for every child event cell.
     */
    private static final Icon annotationIcon = GuiHelper.loadIcon("annotation_16.png");

    private MainWindow frontend;

    private ProbeItem context;

    public StartTimeColumn(MainWindow frontend, ProbeItem context) {
        super("Start Time");
        this.frontend = frontend;
        this.context = context;

        initialize();
    }

    @Override
    public BaseProbeEvent getValue(BaseProbeEvent e) {
        // Returns the whole event rather than a time, because the renderer needs the type and
        // probe ID of child events.
        return e;
    }

    @Override
    protected StyledCellRenderer createRenderer() {
        return new StartTimeRenderer();
    }

    @Override
    protected boolean needsInit() {
        return false;
    }

    @Override
    public int getMinWidth() {
        return 180;
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected int getLineCount() {
        return 2;
    }

    @Override
    public String getExportName(ExpandableValueRow row) {
        // Secondary event rows export this column as probeType; all other rows export it as
        // startTime.
        if (row instanceof SecondaryEventRow) {
            return "probeType";
        }
        return "startTime";
    }

    public class StartTimeRenderer extends StyledCellRenderer {
        /**
         * Formats start times; its output is copied onto this label, so the two overrides below
         * mirror selection and display text into it.
         */
        private TimeValueFormatter timeRenderer = new TimeValueFormatter(frontend, true, false, true, TimeFormat.Unit.MILLISECONDS);

        @Override
        public void setSelected(boolean isSelected) {
            super.setSelected(isSelected);
            // Keeps the formatter's selection styling matched with this label's, since its style
            // ranges are copied over.
            timeRenderer.setSelected(isSelected);
        }

        @Override
        public void setDisplayText(String displayText) {
            super.setDisplayText(displayText);
            timeRenderer.setDisplayText(displayText);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Reset to left on every call; the non-child branch may then replace it with the
            // formatter's alignment.
            setHorizontalAlignment(SwingConstants.LEFT);

            if (value instanceof ChildEvent) {
                ChildEvent childEvent = (ChildEvent) value;
                int probeId = childEvent.getProbeId();
                ProbeItem probe = context.getCard().getSession().getProbes().getProbeById(probeId);
                String eventTypeLabel;
                if (probe != null) {
                    // The child's type is shifted by 10 before the name lookup, so type 2 is
                    // looked up as 12. The braces are styled-label markup giving the type name a
                    // gray (128,128,128) color, for example "Pool {[Open]:f:(128,128,128)}".
                    eventTypeLabel = probe.getName() + " {[" + probe.getControl().getEventTypeName(10 + childEvent.getType()) + "]:f:(128,128,128)}";
                } else {
                    eventTypeLabel = "<unknown probe>";
                }
                setIcon(annotationIcon);
                StyledLabelBuilder.setStyledText(this, eventTypeLabel);
            } else {
                // Any value that is not a child event is cast to BaseProbeEvent.
                BaseProbeEvent event = (BaseProbeEvent) value;
                // The formatter renders the start time first; then its text, style ranges, icon
                // and alignment are copied onto this label.
                timeRenderer.getTableCellRendererComponent(table, event.getStartTime(), isSelected, hasFocus, row, column);
                setText(timeRenderer.getText());
                setStyleRanges(timeRenderer.getStyleRanges());
                setIcon(timeRenderer.getIcon());
                setHorizontalAlignment(timeRenderer.getHorizontalAlignment());
            }
        }
    }
}
