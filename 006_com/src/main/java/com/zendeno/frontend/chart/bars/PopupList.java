package com.zendeno.frontend.chart.bars;

import com.welneria.framework.gui.hover.HoverList;
import com.welneria.framework.gui.scroll.RowHeader;
import com.welneria.framework.gui.scroll.ScrollPane;

import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * A hover list that is laid over the row header of the bar view's scroll pane and receives the row header's mouse
 * events.
 */
public class PopupList extends HoverList
{
	private static final int OFFSET = 5;

	BarPanel owner;

	/**
	 * Starts hidden. It follows the row header's size and the vertical scroll position, and it
	 * receives the header's enter, exit and move events after translation.
	 */
	public PopupList(BarPanel owner)
	{
        this.owner = owner;

        setVisible(false);

        ScrollPane barChartScrollPane = owner.getBarView().getChart();
        RowHeader rowHeader = barChartScrollPane.getRowHeader();
        rowHeader.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                updateBounds();
            }
        });
        barChartScrollPane.getVerticalBar().addAdjustmentListener(new AdjustmentListener()
        {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                updateBounds();
            }
        });

        rowHeader.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent me)
            {
                dispatchEvent(translateEvent(me));
            }

            @Override
            public void mouseExited(MouseEvent me)
            {
                dispatchEvent(translateEvent(me));
            }
        });
        rowHeader.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent me)
            {
                dispatchEvent(translateEvent(me));
            }
        });

        // setup the list rendering
		setCellRenderer(new PopupItemRenderer(this));
		setEnabled2(true);
		// A threshold of 1 together with hover enabled makes the list react to hover.
		setThreshold(1);
    }

	/**
	 * Exits at Integer.MAX_VALUE coordinates, which lie outside every cell, so any hover state is
	 * cleared.
	 */
	public void initDelegate()
    {
        // dispatches a mouse exit event located far outside the list
        dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_EXITED, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
    }

    /**
     * Translates the event coordinates of the given <code>MouseEvent</code> by the vertical scroll offset and returns
     * a new <code>MouseEvent</code> that is sent to this object.
     *
     * @param me the event to translate
     * @return a new <code>MouseEvent</code> translated for this object
     */
    private MouseEvent translateEvent(MouseEvent me)
	{
        // Adds the scroll offset because this list is shifted up by that same offset in
        // updateBounds. The event keeps the row header as its source.
        int y = me.getY() + owner.getBarView().getChart().getVerticalValue();
        return new MouseEvent(me.getComponent(), me.getID(), me.getWhen(), me.getModifiers(), me.getX(), y, me.getClickCount(), me.isPopupTrigger());
    }

    /**
     * Aligns the bounds of this component with the row header of the bar view's scroll pane.
     */
    final void updateBounds()
    {
        ScrollPane barChartScrollPane = owner.getBarView().getChart();
        Rectangle bounds = barChartScrollPane.getRowHeader().getBounds();
        // Uses the full view height rather than the header height, so every row has a cell.
        bounds.height = barChartScrollPane.getViewport().getViewSize().height;
        // Insets the list 4 pixels from the header's left edge while keeping its right edge in
        // place.
        bounds.x += 4;
        bounds.width -= 4;
        // compensate for scrolling offset
        bounds.translate(0, -barChartScrollPane.getVerticalValue());
        setBounds(bounds);
    }

    @Override
    public Rectangle getCellBounds(int index0, int index1)
    {
        // Returns an empty rectangle instead of null for invalid indexes, so callers need no null
        // check.
        Rectangle rectangle = super.getCellBounds(index0, index1);
        if (rectangle == null) {
            rectangle = new Rectangle(0, 0, 0, 0);
        }
        return rectangle;
    }
}
