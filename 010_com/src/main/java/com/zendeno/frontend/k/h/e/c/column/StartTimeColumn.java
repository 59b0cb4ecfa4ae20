/*
 * Table column that shows start times, or for a ProbeRecord the owning probe's name and event name
 * instead. The whole event is passed through as the cell value, and the inner
 * StartTimeCellRenderer decides per value type what to draw: records are resolved through the
 * agent session's probe registry, plain events are drawn by a wrapped TimeCellRenderer.
 * Quick-search queries and value collection are forwarded to that wrapped renderer.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.welneria.framework.gui.search.RowSelection;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.events.ProbeRecord;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.table.TimeFormatting.Format;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.table.rows.IntegerRendering;
import com.zendeno.frontend.table.rows.SortOrder;
import com.zendeno.frontend.table.rows.TreeTableRow;
import com.zendeno.frontend.views.renderers.TimeCellRenderer;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.k.h.hotspot.EventTable;
import com.zendeno.frontend.views.probes.hotspot.ProbeTypeRow;

import java.util.List;

import javax.swing.JTable;

/**
 * Base class to display start times
 */
public class StartTimeColumn extends AbstractProbeColumn {
	
	private static final ThemedSvgIcon eventsIcon = Dialogs.loadSvgIcon("events.svg");
	private ProbeDescriptor context;
	
	/**
	 * Constructor
	 */
	public StartTimeColumn(ProbeDescriptor context, EventTable<?, ?> events) {
		this(FrontendMessages.get("start.time.column"), context, events);
	}
	
	/**
	 * Constructor
	 * @param title the column title
	 */
	public StartTimeColumn(String title, ProbeDescriptor context, EventTable<?, ?> events) {
		super(title, events);
		this.context = context;
		// Called here, after context is assigned; shouldInitialize below returns false for this
		// column.
		initialize();
	}

	
	@Override
	public ProbeEvent getValue(ProbeEvent event) {
		// Returns the event itself rather than a timestamp, so the renderer can tell a ProbeRecord
		// from an ordinary event.
		return event;
	}

	@Override
	protected QuickSearchCellRenderer createRenderer() {
		return new StartTimeCellRenderer();
	}
	
	@Override
	protected boolean shouldInitialize() {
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
	public SortOrder getSortKey() {
		return SortOrder.DESCENDING;
	}
	
	@Override
	protected int getRowCount() {
		return 2;
	}
	
	@Override
	public String getTooltip(TreeTableRow row) {
		if (row instanceof ProbeTypeRow)
			return "probeType";
		return "startTime";
	}
	
	@Override
	public int getSpan() {
		return 2;
	}
	
	public class StartTimeCellRenderer extends QuickSearchCellRenderer implements IntegerRendering {
		
		/**
		 * Delegate that formats start times in milliseconds relative to the probe context's
		 * session start; created once per renderer instance.
		 */
		private TimeCellRenderer timeRenderer = new TimeCellRenderer(getProbeContext(), true, false, true, getProbeContext().getSessionStart(), Format.MILLISECONDS);

		@Override
		public void setQuery(RowSelection query) {
			super.setQuery(query);
			timeRenderer.setQuery(query);
		}
		
		@Override
		public void collectValues(List<String> target, String text) {
			timeRenderer.collectValues(target, text);
		}
		
		@Override
		public void collectValues(List<String> target, Object value) {
			// Converts the cell value to its start time before delegating, since the delegate gets
			// timestamps; a value that is not a ProbeEvent fails the cast.
			timeRenderer.collectValues(target, Long.valueOf(((ProbeEvent) value).getStartTime()));
		}
		
		@Override
		protected void customizeStyledLabel(JTable list, Object value, boolean isSelected, boolean cellHasFocus, int index, int column) {
			setHorizontalAlignment(LEFT);
			// ProbeRecord is tested first, so a value that is both a record and an event takes
			// this branch.
			if (value instanceof ProbeRecord) {
				ProbeRecord record = (ProbeRecord) value;
				int probeIndex = record.getProbeIndex();
				ProbeDescriptor probe = context.getViewContext().getAgentSession().getProbeRegistry().findProbe(probeIndex).getDescriptor();
				String text;
				if(probe != null){
					// Event names are looked up at 10 plus the record's event index, so index 3
					// reads name 13; the bracketed part uses styled-label markup with a gray
					// foreground.
					text = probe.getName() + " {[" + probe.getProbeInfo().getEventName(10 + record.getEventIndex()) + "]:f:(128,128,128)}";
				}
				else{
					text = "<unknown probe>";
				}
				setIcon(eventsIcon);
				StyledLabelBuilder.setStyledText(this, text);
			}
			else if (value instanceof ProbeEvent) {
				ProbeEvent event = (ProbeEvent) value;
				// Renders the start time with the delegate, then copies its text, style ranges,
				// icon and alignment onto this label.
				timeRenderer.getTableCellRendererComponent(list, event.getStartTime(), isSelected, cellHasFocus, index, column);
				setText(timeRenderer.getText());
				setStyleRanges(timeRenderer.getStyleRanges());
				setIcon(timeRenderer.getIcon());
				setHorizontalAlignment(timeRenderer.getHorizontalAlignment());
			}
		}
	}
}
