/*
 * Draws each telemetry of a TelemetryPanel as its own unstacked graph row, with the row height set
 * by a slider from 50 to 200 (default 100) whose changes trigger refreshRows. A row's content area
 * is the slider height minus BORDER_GAP and ROW_MARGIN. paintRowContent shifts down by BORDER_GAP,
 * clips to that area, and paints an area or a line series through TelemetryPainter depending on
 * the element's chart type. getRowPoint records the hovered row index, which TelemetryRow.getTop,
 * isRowHovered and getButtonPanel read back. Headers are drawn by RowHeaderRenderer, and both the
 * selection view and the timeline model are the owning panel.
 */
package com.zendeno.frontend.d.b.i.timeline;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.common.monitor.chart.ChartType;
import com.zendeno.core.data.RowBase;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.RowLayoutListener;
import com.zendeno.frontend.display.base.graph.ButtonPanelBase;
import com.zendeno.frontend.display.base.graph.ContentElement;
import com.zendeno.frontend.display.base.graph.ElementRenderer;
import com.zendeno.frontend.display.base.graph.HeaderRendererBase;
import com.zendeno.frontend.display.base.graph.RendererBase;
import com.zendeno.frontend.display.base.graph.RowsViewBase;
import com.zendeno.frontend.display.base.graph.SelectionView;
import com.zendeno.frontend.display.base.graph.TelemetryPainter;
import com.zendeno.frontend.display.base.graph.TimelineModel;
import com.zendeno.frontend.display.base.graph.TimelineViewBase;
import com.zendeno.frontend.display.base.graph.TypedElement;

import java.awt.BorderLayout;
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

/**
 * The view which displays one graph row per telemetry.
 */
@SuppressWarnings("serial")
public class TelemetryRowsView extends RowsViewBase<MainWindow>
{
    /** The name assigned to the row height slider. */
    public static final String ROW_HEIGHT_SLIDER_NAME = "rowHeightSlider";
    
    /** The gap which is reserved for the row border. */
    public static final int ROW_MARGIN = 5;
    
    // default graph height = 100 pixels
    private static final int DEFAULT_ROW_HEIGHT = 100;
    
    // vertical offset of the row content
    private static final int BORDER_GAP = 2;
    
    /**
     * Chosen once when the class loads, from whether the look and feel is dark; a later
     * look-and-feel switch does not change it.
     */
    private static final Color STRIPE_COLOR = GuiUtils.isDarkLookAndFeel() ? new Color(80,80,80) : new Color(228,228,228);
    
    private static final int PREFERRED_HEIGHT = DEFAULT_ROW_HEIGHT;

    // the current hovered row
    private int hoveredRow = -1;

    /**
     * Created in initComponents rather than in a field initializer, and getRowHeight reads it, so
     * row height queries rely on initComponents having run.
     */
    private JSlider heightSlider;

    /**
     * Creates a new view for the given telemetry panel
     * 
     * @param panel a telemetry panel
     */
    public TelemetryRowsView(TelemetryPanel panel)
    {
        super(panel);
        
        // The view registers itself as a RowLayoutListener, and onDetach removes this same
        // listener again.
        getListeners().addListener((RowLayoutListener)this);
        
        buildUi();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        getListeners().removeListener(this);
    }
    
    public TelemetryPanel getTelemetryModel()
    {
        // The base class's selection view is cast to TelemetryPanel; getSelectionView and getModel
        // below both return this panel.
        return (TelemetryPanel)super.getSelectionView();
    }
    
    @Override
    public int getRowHeight()
    {
        // The row height is the slider value in pixels, between 50 and 200.
        return heightSlider.getValue();
    }
    
    @Override
    protected boolean isRowSelectable()
    {
        return false;
    }
    
    @Override
    protected boolean isRowHoverable()
    {
        return false;
    }

    @Override
    protected void paintRow(Graphics2D g2d, int x, int width, int y, int minIndex, int maxIndex, boolean hovered, boolean rowColored)
    {
        super.paintRow(g2d, x, width, y, minIndex, maxIndex, hovered, rowColored);
        
        if (hovered)
        {
            // The hover band fills the bottom ROW_MARGIN pixels of the row. At height 100, the
            // graphics are shifted 95 pixels down, the 5-pixel band is painted, and the shift is
            // then undone.
            int yOffset = getRowHeight() - ROW_MARGIN;
            g2d.translate(0, yOffset);
            paintHoverBand(y, width, ROW_MARGIN, g2d, STRIPE_COLOR);
            g2d.translate(0, -yOffset);
        }
    }
    
    @Override
    protected void paintRowContent(Graphics2D g2d, RowBase row, int y, int yOffset, List<Runnable> tooltipTasks)
    {
        // Content starts BORDER_GAP pixels below the row top. The shift is undone at the end,
        // after the original clip has been restored.
        g2d.translate(0, BORDER_GAP);
        
        // clip to the row content area
        Rectangle originalClip = g2d.getClipBounds();
        // In the shifted coordinates the clip starts at y 0 and spans the content height, for
        // example 100 - 2 - 5 = 93 pixels at the default slider value.
        g2d.setClip(originalClip.x, 0, originalClip.width, getRowContentHeight());
        
        TelemetryRow telemetryRow = (TelemetryRow)row;
        ContentElement<?,?> telemetry = telemetryRow.getTelemetry();
        
        // Only typed elements whose chart type is AREA are painted as areas; every other element,
        // typed or not, is drawn as a line.
        if (telemetry instanceof TypedElement && 
                ((TypedElement<?,?>)telemetry).getChartType() == ChartType.AREA)
            paintArea(telemetryRow, y, yOffset, g2d, tooltipTasks);
        else
            paintLine(telemetryRow, y, yOffset, g2d, tooltipTasks);
        
        g2d.setClip(originalClip);
        
        g2d.translate(0, -BORDER_GAP);
    }
    
    private void paintArea(TelemetryRow row, int y, int yOffset, 
                           Graphics2D g2d, List<Runnable> tooltipTasks)
    {
        TelemetryPainter.paintSeries(
                row.getTelemetry().getTelemetry(), y, yOffset, this, row, g2d, tooltipTasks);
    }
    
    private void paintLine(TelemetryRow row, int y, int yOffset, 
                           Graphics2D g2d, List<Runnable> tooltipTasks)
    {
        // Uses the paintSeries overload that takes one more argument than the area call, passing
        // null for it.
        TelemetryPainter.paintSeries(row.getTelemetry().getTelemetry(), y, yOffset, 
                this, row, null, g2d, tooltipTasks);
    }

    public int getRowContentHeight()
    {
        // For example, a slider value of 100 gives 93 and 50 gives 43; TelemetryRow scales its
        // values against this height.
        return getRowHeight() - BORDER_GAP - ROW_MARGIN;
    }
    
    @Override
    protected int getBaseRowHeight()
    {
        // The base height is the fixed default of 100, whatever the slider currently shows.
        return PREFERRED_HEIGHT;
    }
    
    @Override
    public void exportTo(PrintWriter writer, File file)
    {
    }

    @Override
    protected boolean isStacked()
    {
        return false;
    }

    @Override
    protected JPanel createToolbar()
    {
        return null;
    }

    @Override
    protected int getLeftOffset()
    {
        return 0;
    }

    @Override
    protected boolean hasSessionConfig()
    {
        // Reports a session configuration only when the session handle returns a non-null one.
        return getSessionHandle().getSessionConf() != null;
    }

    @Override
    public int getRowOffset()
    {
        // The row offset comes from the session settings, and TelemetryPanel subtracts it from the
        // maximum graph depth when it sets the view depth.
        return getSessionHandle().getSettings().getOffset();
    }

    @Override
    protected boolean isDraggable()
    {
        return false;
    }

    @Override
    protected HeaderRendererBase createRenderer()
    {
        return new RowHeaderRenderer(this);
    }

    /**
     * Returns the renderer which is used to paint the row headers.
     * 
     * @return a non-null renderer
     */
    public RowHeaderRenderer getHeaderRenderer()
    {
        return (RowHeaderRenderer)super.getRenderer();
    }
    
    @Override
    protected boolean isMultiRow()
    {
        return false;
    }
    
    @Override
    protected void initComponents()
    {
        super.initComponents();
        
        // The slider ranges from 50 to 200 pixels and starts at the default row height of 100, so
        // the fixed width in layoutPanel comes to 150.
        heightSlider = new JSlider(50, 200, DEFAULT_ROW_HEIGHT);
        heightSlider.setOpaque(false);
        heightSlider.setName(ROW_HEIGHT_SLIDER_NAME);
    }
    
    @Override
    protected void bindListeners()
    {
        super.bindListeners();
        
        // Every change event from the slider, including each step while dragging, refreshes the
        // rows so that graphs and headers pick up the new height.
        heightSlider.addChangeListener(e -> refreshRows());
    }
    
    @Override
    protected void layoutPanel(JPanel panel)
    {
        super.layoutPanel(panel);

        JPanel rowHeightPanel = new JPanel(new MigLayout("insets 0"));
        rowHeightPanel.setOpaque(false);
        rowHeightPanel.add(new JLabel(FrontendMessages.getMessage("row.height.label")));
        // the slider is laid out with a fixed width that matches its value range
        rowHeightPanel.add(
                heightSlider, 
                "aligny top, w " + (heightSlider.getMaximum() - heightSlider.getMinimum()));
        // The label and slider are placed on the west side of the panel that the base layout
        // prepared.
        panel.add(rowHeightPanel, BorderLayout.WEST);
    }
    
    @Override
    public Point getRowPoint(Point p)
    {
        // remember the hovered row and move the point to the nearest sample of its telemetry
        if (p == null)
        {
            // A null point clears the hover state and returns no point.
            hoveredRow = -1;
            return null;
        }
        
        hoveredRow = getRowIndexAt(p);
        
        // A point outside every row leaves hoveredRow negative, so nothing counts as hovered and
        // no point is returned.
        if (hoveredRow < 0)
            return null;
        
        ListModel model = getListModel();
        // With an empty list model the point is left to the base class.
        if (model.getSize() == 0)
            return super.getRowPoint(p);
        
        int x = getColumnAt(p.x);
        
        ElementRenderer renderer = 
            (ElementRenderer)((TelemetryRow)model.getElementAt(hoveredRow)).getTelemetry().getRenderer();
        // The hovered row's renderer maps the column under the point to a sample index. A negative
        // index returns null; otherwise x moves to that sample's x and y is kept.
        int i = renderer.indexAtX(x);
        
        if (i < 0)
            return null;
        else
            return new Point(getXForIndex(i), p.y);
    }
    
    /**
     * Returns whether the given row is currently hovered.
     * 
     * @param row a non-null row
     * @return true if the row is currently hovered
     */
    public boolean isRowHovered(TelemetryRow row)
    {
        // The check against the current list size keeps an index left over from a longer list from
        // being looked up; the row is then compared by identity.
        return hoveredRow > -1 && hoveredRow < getListModel().getSize() && getRowAt(hoveredRow) == row;
    }
    
    @Override
    protected int getBorderWidth()
    {
        return 7;
    }
    
    @Override
    protected boolean isGrid()
    {
        return false;
    }
    
    @Override
    public ButtonPanelBase getButtonPanel(int x, TimelineViewBase rowsPanel)
    {
        // A button panel is offered only while a row is hovered, and that row's renderer builds it
        // for the given x.
        if (hoveredRow > -1)
        {
            TelemetryRow row = (TelemetryRow)getRowAt(hoveredRow);
            return ((ElementRenderer)row.getTelemetry().getRenderer()).createButtonPanel(x, this);
        }
        else
            return null;
    }

    @Override
    protected RendererBase getDefaultRenderer()
    {
        // Each call builds a new RowHeaderRenderer through createRenderer rather than returning
        // the renderer that getRenderer gives.
        return createRenderer();
    }
    
    @Override
    public HeaderRendererBase getRenderer()
    {
        // Returns the base class's renderer cast to RowHeaderRenderer, so that renderer has to be
        // one that createRenderer produced.
        return getHeaderRenderer();
    }
    
    @Override
    public SelectionView getSelectionView()
    {
    	return getTelemetryModel();
    }
    
    @Override
    public TimelineModel getModel()
    {
        return getTelemetryModel();
    }
}
