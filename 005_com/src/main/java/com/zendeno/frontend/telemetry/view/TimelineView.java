/*
 * Stacks one TimelineRow chart per list element, with a slider that sets the row height. The
 * slider value, read through createScrollPanel, is the row height; each row's drawing area is that
 * height minus CLIP_OFFSET and ACTION_MARGIN, which getContentHeight reports to the rows. paintRow
 * clips to that area and draws either an area or bars, depending on the chart's graph type.
 * getSnappedPoint tracks the row under the mouse in hoverRow, which the rows and the tooltip read.
 * The view registers with the aggregation model on construction and unregisters in
 * removeListeners.
 */
package com.zendeno.frontend.telemetry.view;

import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.common.telemetry.chart.GraphType;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.AggregationListener;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.BookmarkBalloon;
import com.zendeno.frontend.chart.ChartMargins;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.d.b.b.list.ListContentView;
import com.zendeno.frontend.d.b.b.list.ListRenderer;
import com.zendeno.frontend.d.b.b.list.SelectableListView;
import com.zendeno.frontend.chart2.ChartRenderer;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.chart2.GraphModeChart;
import com.zendeno.frontend.chart2.TelemetryChart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ListModel;

import net.miginfocom.swing.MigLayout;

public class TimelineView extends ListContentView<FrontendContext, TimelineRow>
{
    /**
     * Component name given to the height slider.
     */
    public static final String SLIDER_NAME = "rowHeightSlider";
	/**
	 * Pixels kept at the bottom of each row for the selection indicator; item bounds and content
	 * height are both reduced by this amount.
	 */
	public static final int ACTION_MARGIN = 5;
	
	private static final int DEFAULT_ROW_HEIGHT = 100;
	/**
	 * Rows are drawn this many pixels lower, and the content height shrinks by the same amount.
	 */
	private static final int CLIP_OFFSET = 2;
	
	/**
	 * Indicator fill, with separate light and dark theme variants.
	 */
	private static final Color ACTION_COLOR = new LightOrDarkColor(new Color(228, 228, 228), new Color(80, 80, 80));
	private static final int SLIDER_DEFAULT = 100;

	private JSlider heightSlider;
	/**
	 * -1 when the mouse is over no row; only getSnappedPoint sets it.
	 */
	private int hoverRow = -1;
	
	public TimelineView(AbstractTelemetryView host)
	{
		super(host);
		
		// The cast selects the listener type that addListener is given.
		getAggregationModel().addListener((AggregationListener)this);
			
		initialize();
	}
	
	@Override
	protected void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		
		// After a height change, each row drops its cached range and labels if its series is
		// dirty.
		refreshRows();
	}
	
	@Override
	public void onRowsChanged()
	{
		super.onRowsChanged();
		
		refreshRows();
	}
	
	private void refreshRows()
	{
		// Bounded by the list model's size, so only rows that exist are visited.
		int n = getListModel().getSize();
		for (int i = 0; i < n; i ++)
		{
			getElementAt(i).resetIfNeeded();
		}
	}

	@Override
	public void removeListeners()
	{
		super.removeListeners();
		
		getAggregationModel().removeListener(this);
	}

	public AbstractTelemetryView getHost()
	{
		return (AbstractTelemetryView)super.getOwner();
	}

	@Override
	public int createScrollPanel()
	{
		// The slider value serves as the row height in pixels; the default of 100 gives a content
		// height of 100 - 2 - 5 = 93.
		return heightSlider.getValue();
	}

	@Override
	protected boolean isAlternating()
	{
		return false;
	}

	@Override
	protected boolean isRowDividerVisible()
	{
		return false;
	}

	@Override
	protected boolean isSelectionPainted()
	{
		return false;
	}

	@Override
	public SelectableListView getOwner()
	{
		return getHost();
	}

	@Override
	public ListRenderer getRenderer()
	{
		return getRowRenderer();
	}

	@Override
	protected ListRenderer createRenderer()
	{
		return createRowRenderer();
	}

	protected RowActionRenderer createRowRenderer()
	{
		return new RowActionRenderer(this);
	}

	public RowActionRenderer getRowRenderer()
	{
		return (RowActionRenderer)super.getRenderer();
	}

	@Override
	protected void paintRowExtras(Graphics2D g, int row, int top, int left, int width, int height, boolean selected, boolean preview)
	{
		super.paintRowExtras(g, row, top, left, width, height, selected, preview);
		
		if (selected)
		{
			// The indicator is drawn in the ACTION_MARGIN strip at the bottom of the row: with
			// height 100 the shift is 95, covering pixels 95 to 99; the translation is undone so
			// later painting is not offset.
			int offset = createScrollPanel() - ACTION_MARGIN;
			g.translate(0, offset);
			paintIndicator(left, top, ACTION_MARGIN, g, ACTION_COLOR);
			g.translate(0, -offset);
		}
	}
	
	@Override
	protected void paintRow(Graphics2D g, NamedItem row, int rowNumber, int y, List<Runnable> deferredPaints)
	{
		// Shifting by CLIP_OFFSET and then clipping from the shifted origin down to the content
		// height keeps the chart out of the action margin below it.
		g.translate(0, CLIP_OFFSET);

		Rectangle rect = g.getClipBounds();
		g.setClip(rect.x, 0, rect.width, getContentHeight());
		
		TimelineRow tl = (TimelineRow)row;
		DataFeedChart chart = tl.getChart();
		// Only a GraphModeChart whose graph type is AREA is painted as an area; every other chart,
		// including charts of other classes, is painted as bars.
		if (chart instanceof GraphModeChart)
		{
			if (((GraphModeChart)chart).getGraphType() == GraphType.AREA)
			{
				paintArea(tl, rowNumber, y, g, deferredPaints);
			}
			else paintBars(tl, rowNumber, y, g, deferredPaints);
		}
		else paintBars(tl, rowNumber, y, g, deferredPaints);
		
		// Clip and translation are restored in reverse order, so the next row starts from the
		// original state.
		g.setClip(rect);
		g.translate(0, -CLIP_OFFSET);
	}
	
	private void paintArea(TimelineRow tl, int rowNumber, int y, Graphics2D g, List<Runnable> deferredPaints)
	{
		ChartRenderer.paintSelection(tl.getChart().getSeries(), rowNumber, y, this, tl, g, deferredPaints);
	}
	
	private void paintBars(TimelineRow tl, int rowNumber, int y, Graphics2D g, List<Runnable> deferredPaints)
	{
		ChartRenderer.paintAll(tl.getChart().getSeries(), rowNumber, y, this, tl, null, g, deferredPaints);
	}
	
	@Override
	public Rectangle getItemBounds(int rowNumber)
	{
		Rectangle itemBounds = super.getItemBounds(rowNumber);
		// Item bounds leave out the indicator strip; a 100-pixel item yields a height of 95.
		itemBounds.height -= ACTION_MARGIN;
		
		return itemBounds;
	}

	public int getContentHeight()
	{
		return createScrollPanel() - CLIP_OFFSET - ACTION_MARGIN;
	}
	
	@Override
	protected int getDefaultRowHeight()
	{
		return DEFAULT_ROW_HEIGHT;
	}
	
	@Override
	protected int getCursorMargin()
	{
		return 7;
	}
	
	@Override
	protected boolean isHoverEnabled()
	{
		return false;
	}

	@Override
	public void exportData(PrintWriter w, File path)
	{
	}

	@Override
	protected boolean usesScrollPanel()
	{
		return false;
	}

	@Override
	protected JPanel createContentComponent()
	{
		return null;
	}

	@Override
	protected int getTopOffset()
	{
		return 0;
	}

	@Override
	protected boolean hasSessionConfig()
	{
		// Reports a session configuration only when the data model holds one.
		return getDataModel().getSessionConf() != null;
	}

	@Override
	protected int getLeftMargin()
	{
		return 10;
	}

	@Override
	public int getRowCount()
	{
		// The row count comes from the session state, not from the list model's size.
		return getDataModel().getSessionState().getCount();
	}

	@Override
	protected boolean isFixedHeight()
	{
		return false;
	}
	
	@Override
	protected void createComponents()
	{
		super.createComponents();
		
		// Row heights range from 50 to 200 pixels, starting at 100.
		heightSlider = new JSlider(50, 200, SLIDER_DEFAULT);
		heightSlider.setOpaque(false);
		heightSlider.setName(SLIDER_NAME);
	}
	
	@Override
	protected void addListeners()
	{
		super.addListeners();
		
		// Every slider movement calls onResized.
		heightSlider.addChangeListener(e -> onResized());
	}

	@Override
	protected void layoutPanel(JPanel panel)
	{
		super.layoutPanel(panel);
		
		JPanel heightPanel = new JPanel(new MigLayout("insets 0"));
		heightPanel.setOpaque(false);
		
		heightPanel.add(new JLabel(FrontendMessages.getMessage("row.height.label")));
		// The slider's width equals its value span, which is 150 for the bounds above.
		heightPanel.add(heightSlider, "aligny top, w " + (heightSlider.getMaximum() - heightSlider.getMinimum()));
		
		panel.add(heightPanel, "West");
	}
	
	@Override
	public Point getSnappedPoint(Point p)
	{
		// A null point clears the hover, so neither rows nor the tooltip treat any row as hovered.
		if (p == null)
		{
			hoverRow = -1;
			return null;
		}
		
		hoverRow = updateCursor(p);
		if (hoverRow < 0) return null;
		
		ListModel listModel = getListModel();
		if (listModel.getSize() == 0) return super.getSnappedPoint(p);
		
		// The x position is snapped to the data index that TelemetryChart.findIndexAt finds in the
		// hovered row's chart, keeping p.y; no index found means no snapped point.
		long pos = xToTime(p.x);
		TimelineRow row = (TimelineRow)listModel.getElementAt(hoverRow);
		TelemetryChart chart = (TelemetryChart)row.getChart().getChartView();
		
		int index = TelemetryChart.findIndexAt(pos, this, chart);
		return index < 0 ? null : new Point(timeToX(index), p.y);
	}
	
	public boolean isHovered(TimelineRow row)
	{
		// The bounds check keeps a hoverRow left over from a longer list from indexing past the
		// end; rows are compared by identity.
		return hoverRow > -1 && hoverRow < getListModel().getSize() && getElementAt(hoverRow) == row;
	}
		
	@Override
	public BookmarkBalloon createTooltip(int x, AbstractTimeRuler ruler)
	{
		// The tooltip comes from the hovered row's chart view, used as an AbstractTimeRuler; with
		// no hovered row there is none.
		if (hoverRow > -1)
		{
			TimelineRow row = (TimelineRow)getElementAt(hoverRow);
			return ((AbstractTimeRuler)row.getChart().getChartView()).createTooltip(x, this);
		}
		
		return null;
	}

	@Override
	public ChartSettingsHolder getChartSettingsHolder()
	{
		return getHost();
	}

	@Override
	protected ChartMargins createMargins()
	{
		// createRowRenderer returns a new RowActionRenderer on every call, so the margins object
		// is separate from the list renderer.
		return createRowRenderer();
	}

	@Override
	public PopupChartPanel getView()
	{
		return getHost();
	}
}
