/*
 * Memory chart that draws a dark red horizontal line at the source's limit across the x range of
 * the plotted series, and adds a legend entry for that limit. The source must be a
 * LimitedTelemetry, since both painting and the legend cast it.
 */
package com.zendeno.frontend.memory;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.data.telemetry.LimitedTelemetry;
import com.zendeno.frontend.FrontendHost;
import com.zendeno.frontend.chart.StandardGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.Box;
import javax.swing.JLabel;

public class LimitedGraphPanel extends LimitedPanel {

	private static final Color MAX_COLOR = new Color(128, 0, 0);

	public LimitedGraphPanel(MemoryView context) {
		super(context);
	}

	@Override
	protected void paintGraph(Graphics2D g2d, int width, int height) {
		super.paintGraph(g2d, width, height);
		int maxValue = getMaxValue();
		// A negative limit draws no line.
		if(maxValue < 0) return;

		LimitedTelemetry limitSource = (LimitedTelemetry) getContext().getSource();
		StandardGraph.Polyline segments = computeSegments(limitSource.getSeries(), width, height);
		// At least two points are needed to give the line both a start and an end.
		if(segments == null || segments.count < 2) {
			return;
		}

		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();
		// Color, stroke and antialiasing are saved here and restored below so that later painting
		// is unaffected.
		Object oldHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		g2d.setColor(MAX_COLOR);
		g2d.setStroke(stroke);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Maps the limit onto a pixel row using the chart's current scale.
		int max = valueToY(maxValue);
		int startX = segments.xs[0];
		int endX = segments.xs[segments.count - 1];
		g2d.drawLine(startX, max, endX, max);

		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}

	protected int getMaxValue() {
		return ((LimitedTelemetry) getContext().getSource()).getLimit();
	}

	protected Box buildLegend() {
		Box box = super.buildLegend();
		FrontendHost host = getHost();
		// The legend entry needs an open session and a limit above zero.
		if(host.getSession() != null && getMaxValue() > 0) {
			box.add(Box.createHorizontalStrut(5));
			box.add(new JLabel(new ColorSwatchIcon(MAX_COLOR, Color.BLACK)));
			box.add(Box.createHorizontalStrut(5));
			box.add(new JLabel("Maximum: "));
			box.add(new MaxLabel(getContext().getSource().getSeries(), this));
			box.add(Box.createHorizontalStrut(5));
		}
		return box;
	}
}
