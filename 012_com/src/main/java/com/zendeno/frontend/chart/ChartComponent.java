/*
 * Abstract painter base for chart panes: it clears the clip region to white before handing off to
 * the subclass's content painting, and reports a preferred width taken from the model's cell and
 * label widths.
 */
package com.zendeno.frontend.chart;

import com.nortatec.PreferredSizePainter;
import com.nortatec.ViewComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public abstract class
	ChartComponent
	implements
		PreferredSizePainter
{
public static final int SPACING = 4 ;
public static final int MARGIN = 16 ;

private LabeledChart model ;
private int lastExtent ;

public ChartComponent(LabeledChart model)
{
	this.model = model ;
}

public void paintView(ViewComponent c, Graphics2D g)
{
	Rectangle bounds = g.getClipBounds();

	Color fore = g.getColor();
	g.setColor(Color.white);
	g.fill(bounds);
	g.setColor(fore);
	
	paintContent(c, g);
}

public Dimension getPreferredSize2()
{
	int size = Math.max(model.getCellWidth(), model.computeLabelWidth()) ;
	// Once a width has been seen, a change on a later call queues a model rebuild with invokeLater
	// instead of running it inside this size query.
	if (lastExtent != 0)
	{
		if (size != lastExtent)
		{
			SwingUtilities.invokeLater(
				new Runnable() 
				{
					public void run() 
					{
						model.rebuild() ;
					}					
				});
		}		
	}
	lastExtent = size ;

	// Example: a width of 120 gives a preferred size of 140 by 100, adding SPACING 4 and MARGIN
	// 16.
	return (new Dimension(size + SPACING + MARGIN, 100));
}

protected abstract void paintContent(ViewComponent c, Graphics2D g) ;
static LabeledChart getModel(ChartComponent comp)
{
	return (comp.model) ;
}
}
