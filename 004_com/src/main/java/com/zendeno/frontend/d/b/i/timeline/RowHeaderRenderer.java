package com.zendeno.frontend.d.b.i.timeline;

import com.welneria.framework.gui.markup.ExpandMarkers;
import com.zendeno.core.data.RowBase;
import com.zendeno.frontend.display.base.graph.HeaderRendererBase;
import com.zendeno.frontend.display.base.graph.RowsViewBase;
import com.zendeno.frontend.display.base.graph.TimelineViewBase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * The component which renders the header for a {@link TelemetryRow row}.
 * Used with the {@link TelemetryRowsView view} that shows each telemetry in its own graph.
 */
@SuppressWarnings("serial")
public class RowHeaderRenderer extends HeaderRendererBase
{
    // extra width reserved next to the max label
    private static final int LABEL_PADDING = 10;

    private JLabel maxLabel = new JLabel();
    private JLabel minLabel;
    
    /**
     * Creates a new renderer for the given view.
     * 
     * @param view a non-null view
     */
    public RowHeaderRenderer(TelemetryRowsView view)
    {
        super(view);
        
        Font baseFont = maxLabel.getFont();
        // Both value labels use a font at 80% of the default label size.
        Font smallFont = baseFont.deriveFont(baseFont.getSize() * .8f);
        
        maxLabel.setFont(smallFont);
        minLabel = new JLabel();
        minLabel.setFont(smallFont);
    }
    
    protected TelemetryRowsView getView()
    {
        return (TelemetryRowsView)super.getOwner();
    }
    
    @Override
    public void paint(RowBase row, Graphics2D g2d, int x, int y)
    {
        // Draw row area
        getView().paintRow(g2d, 0, g2d.getClipBounds().width, 0, -1, -1, true, false);
        super.paint(row, g2d, x, y);
    }
    
    @Override
    protected void paintContent(RowBase row, Graphics2D g2d, int rowHeight, int rowWidth)
    {
        super.paintContent(row, g2d, rowHeight, rowWidth);
                
        // right-align the max and min labels
        int clipWidth = g2d.getClipBounds().width;
        // The right edge is the wider of the header panel and the clip (less 2), moved back by
        // rowWidth.
        int x = Math.max(getView().getHeaderPanel().getComponent().getWidth(), clipWidth - 2)- rowWidth;
        
        Color orig = g2d.getColor();
        // The labels use the grid colour; the caller's colour is restored afterwards.
        g2d.setColor(TimelineViewBase.GRID_COLOR);
        drawLabel(g2d, x, getMaxText(row), true);
        drawLabel(g2d, x, getMinText(row), false);
        g2d.setColor(orig);
    }

    @Override
    protected int getLabelHeight()
    {
    	// The description line adds height only when the bound row has a description; it is half a
    	// font height plus 2 pixels.
    	if (!minLabel.getText().isEmpty())
    	{
	        FontMetrics fm = minLabel.getFontMetrics(minLabel.getFont());
	        return (fm.getHeight() / 2) + 2;
    	}
    	else
    		return 0;
    }

    /**
     * Draws the description label, if any, in addition to the row text.
     */
    @Override
    protected void paintText(RowBase row, Graphics2D g2d, int rowHeight, FontMetrics fm)
    {
    	// minLabel holds the description text set in bindRow; it is drawn below the row text, and
    	// only when it is not empty.
    	if (!minLabel.getText().isEmpty())
    	{
        	Font orig = g2d.getFont();
        	
        	g2d.setFont(minLabel.getFont());
        	int minY = rowHeight + fm.getHeight() + 2;
            g2d.drawString(minLabel.getText(), 0, minY);
            
            g2d.setFont(orig);
    	}
    		
        super.paintText(row, g2d, rowHeight, fm);
    }
    
    /**
     * Draws the label with the max value or the min value.
     * 
     * @param g2d a graphics context
     * @param x right edge of the label
     * @param label the label
     * @param top if true, the maximum value is drawn, otherwise the minimum value
     */
    private void drawLabel(Graphics2D g2d, int x, String label, boolean top)
    {
        Font orig = g2d.getFont();
        g2d.setFont(maxLabel.getFont());
        FontMetrics fm = g2d.getFontMetrics();
        
        int sw = fm.stringWidth(label);
        // x is passed in as the right edge, so the text width is subtracted to right-align it.
        x -= sw;
        
        // y is baseline. when near 0 we don't want baseline to fall outside of 
        // row, so instead get outer edge of text and then point to inner edge
        // with getLeading.
        int y;
        if (top)
            y = fm.getLeading() + fm.getAscent() + 1;
        else
            y = getView().getRowContentHeight() - fm.getDescent() + fm.getLeading() + 1;
            
        g2d.drawString(label, x, y);
        g2d.setFont(orig);
    }
    
    @Override
    public int getSpacing()
    {
        return 6;
    }
    
    @Override
    public Dimension computeSize(RowBase row)
    {
        Dimension size = super.computeSize(row);
        
        int labelWidth = minLabel.getPreferredSize().width;
        // The header is at least as wide as the description, plus room for the max label.
        size.width = Math.max(size.width, labelWidth);
        size.width += getLabelWidth(row);
        
        return size;
    }
    
    @Override
    protected void bindRow(RowBase row)
    {
        super.bindRow(row);
        TelemetryRow telemetry = (TelemetryRow)row;
        String text = telemetry.getTelemetry().getTelemetry().getDescription();
        // The description is stored per bind, so paintText and getLabelHeight show the most
        // recently bound row.
        minLabel.setText(text);
    }
    
    @Override
    protected int getLabelWidth(RowBase row)
    {
        // Setting the text here keeps the measured width in step with the current scale label.
        maxLabel.setText(getMaxText(row));
        
        // LABEL_PADDING is added so the max label does not touch the header text.
        return maxLabel.getPreferredSize().width + LABEL_PADDING;
    }

    private String getMaxText(RowBase row)
    {
        TelemetryRow telemetry = (TelemetryRow)row;
        return telemetry.getMaxLabelText();
    }
    
    private String getMinText(RowBase row)
    {
        TelemetryRow telemetry = (TelemetryRow)row;
        return telemetry.getMinLabelText();
    }
    
    
    @Override
    protected String getRowLabel(RowBase row)
    {
        String label = super.getRowLabel(row);
        
        if (row.hasChildren() && getView().getTelemetryModel().isShowingValues())
        {
            // Rows with children get expand markers only while values are shown.
            return "{" + label + ":" + (row.isExpanded() ? ExpandMarkers.EXPANDED : ExpandMarkers.COLLAPSED) + "}";
        }
        else
            return label;
    }
    
    /**
     * Checks whether the header for the specified row contains the given point
     * with its coordinates relative to the top left corner of the view.
     *
     * @param row a non-null row
     * @param x relative x position
     * @param y relative y position
     * @return true if the point with these coordinates is contained in the 
     *         header bounds.
     */
    public boolean containsPoint(TelemetryRow row, int x, int y)
    {
        Dimension size = measure(row);
        
        int rowHeight = getView().getRowHeight();
        int rowIndex = getView().getTelemetryModel().getRowsModel().indexOf(row);
        // The header is vertically centred on its row; with height 100, row 2 has its middle at
        // 250.
        int rowMiddle = rowIndex * rowHeight + rowHeight / 2;
        
        int headerTop = rowMiddle - size.height / 2 - getLabelHeight();
        int headerLeft = getOffsetX();
        
        int headerMaxY = headerTop + size.height;
        int headerMaxX = headerLeft + size.width;
        
        // Strict comparisons, so points exactly on the border count as outside.
        return y > headerTop && y < headerMaxY && x > headerLeft && x < headerMaxX;
    }

    @Override
    protected RowsViewBase getOwner()
    {
        return getView();
    }
}
