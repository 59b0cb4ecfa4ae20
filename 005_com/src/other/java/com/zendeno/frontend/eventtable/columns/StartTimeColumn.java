/*
 * Shows when each event started or, for annotation events, which probe and event type they belong
 * to. getValue hands the whole event to the cell, so the renderer can branch on its class.
 * Annotations get an icon and styled text built from the probe registry. Other events are
 * formatted by an inner TimeRenderer at millisecond resolution against the context's time
 * reference. Rows sort ascending by default, and type grouping rows report probeType instead of
 * startTime.
 */
package com.zendeno.frontend.eventtable.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.events.AnnotationEvent;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.SortDirection;
import com.zendeno.frontend.d.b.grid.TextAppender;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.views.probes.events.ProbeTypeRow;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;

public class StartTimeColumn extends AbstractColumn {
    /**
     * Loaded once for the class and shared by every renderer instance.
     */
    private static final Icon ANNOTATION_ICON = DialogUtil.getIcon("annotation_16.png");

    private FrontendContext context;
    private ProbeModel model;

    public StartTimeColumn(FrontendContext context, ProbeModel aModel) {
        this(FrontendMessages.getMessage("start.time.column"), context, aModel);
    }

    public StartTimeColumn(String aTitle, FrontendContext context, ProbeModel aModel) {
        super(aTitle);
        this.context = context;
        model = aModel;
        // The context and model are set before initialize is called, because the inner renderer
        // reads context when it is built and model while it renders.
        initialize();
    }

    @Override
    public ProbeEvent getValue(ProbeEvent e) {
        // Returning the event itself, not its start time, lets the renderer recognize annotation
        // events and lets appendValue pick out the start time.
        return e;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        return new Renderer();
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    @Override
    public int getDefaultWidth() {
        return 200;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    public SortDirection getSortOrder() {
        return SortDirection.ASCENDING;
    }

    @Override
    protected int getPriority() {
        return 2;
    }

    @Override
    public String getPropertyName(ExpandableRow2 aExpandableRow) {
        if (aExpandableRow instanceof ProbeTypeRow) {
            return "probeType";
        }
        return "startTime";
    }

    @Override
    public int getSortPriority() {
        return 2;
    }

    public class Renderer extends SearchCellRenderer implements TextAppender {
        /**
         * Built once per renderer from the outer column's context. It does the real time
         * formatting, and this renderer copies its result.
         */
        private TimeRenderer styledRenderer =
                new TimeRenderer(context, true, false, true, context.getTimeReference(), DurationFormat.Resolution.MILLISECONDS);

        @Override
        public void setSearchContext(SearchContext context) {
            super.setSearchContext(context);
            // Forwarded so the delegate works with the same search context as this renderer.
            styledRenderer.setSearchContext(context);
        }

        @Override
        public void appendText(List<String> aList, String aText) {
            styledRenderer.appendText(aList, aText);
        }

        @Override
        public void appendValue(List<String> aList, Object aObejct) {
            // The cell value is the whole event, so its start time is taken out before the
            // delegate formats it.
            styledRenderer.appendValue(aList, ((ProbeEvent) aObejct).getStartTime());
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setHorizontalAlignment(JLabel.LEFT);

            if (value instanceof AnnotationEvent) {
                AnnotationEvent annotation = (AnnotationEvent) value;
                // The annotation's probe index locates the registry entry whose model names the
                // annotation.
                int probeDefIndex = annotation.getProbeIndex();
                ProbeModel annotationModel = model.getSession().getProfile().getProbeRegistry().getProbeEntry(probeDefIndex).getModel();
                String label;
                if (annotationModel != null) {
                    // The annotation's event type is shifted by 10 before the lookup, matching the
                    // offset used for type numbers in these columns, so type 2 is looked up as 12.
                    // The braces are styled-text markup that draws the type name in gray
                    // (128,128,128).
                    label = annotationModel.getName() + ' ' +
                            "{[" + annotationModel.getProbeDef().getEventTypeName(10 + annotation.getEventType()) + "]:f:(128,128,128)}";
                } else {
                    // When the registry entry has no model, a fixed placeholder label is shown
                    // instead.
                    label = "<unknown probe>";
                }
                setIcon(ANNOTATION_ICON);
                StyledLabelBuilder.setStyledText(this, label);
            } else if (value instanceof ProbeEvent) {
                ProbeEvent e = (ProbeEvent) value;
                // The delegate renders the start time. Its text, style ranges, icon and alignment
                // are then copied onto this label, which replaces the left alignment set above.
                styledRenderer.getTableCellRendererComponent(table, e.getStartTime(), isSelected, hasFocus, row, column);
                setText(styledRenderer.getText());
                setStyleRanges(styledRenderer.getStyleRanges());
                setIcon(styledRenderer.getIcon());
                setHorizontalAlignment(styledRenderer.getHorizontalAlignment());
            }
        }
    }
}
