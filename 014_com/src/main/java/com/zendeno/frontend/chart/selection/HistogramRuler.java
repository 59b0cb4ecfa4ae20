/*
 * Paints the tick ruler above a timeline chart and answers its tooltips, taking scale, tick
 * spacing and label mode from the owning panel. paint shifts by the panel's left margin, turns on
 * antialiasing and fills the clip white. drawTicks then walks the major ticks across the visible
 * range, drawing each tick, its minor ticks and a centered label, and finally has the owner paint
 * markers and the highlight. formatValueWithUnits builds each label in one of three ways: a raw
 * number, a min:sec.ms time, or a value scaled to the unit that matches the major tick spacing.
 */
package com.zendeno.frontend.chart.selection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.JLabel;

import com.welneria.framework.gui.scroll.Bounds;
import com.welneria.framework.gui.scroll.Painter;
import com.welneria.framework.gui.scroll.TooltipProvider;

/**
 * The ruler that shows the time line at the top of the histogram.
 */
public class HistogramRuler implements TooltipProvider, Painter {
	/**
	 * Also the offset of the label baseline below the top edge.
	 */
	private static final int TICK_HEIGHT = 8;
	private static final int MINOR_TICK_HEIGHT = 3;
	private static final Color MINOR_TICK_COLOR = AbstractTimelinePanel.LIGHT_GRAY;

	private AbstractTimelinePanel owner;
	private int rulerHeight;

	public HistogramRuler(AbstractTimelinePanel owner) {
		this.owner = owner;
		// Fits one line of label text plus a major tick, then rounds up to the next multiple of 4:
		// 25 becomes 28, and an exact 24 also becomes 28.
		rulerHeight = new JLabel(" ").getPreferredSize().height + TICK_HEIGHT;
		rulerHeight += 4 - rulerHeight % 4;
	}

	public int getRulerHeight() {
		return rulerHeight;
	}

	@Override
	public String getTooltipText(Point p) {
		DetailPanel detailPanel = owner.getDataModel().getDetailPanel();
		// With no detail panel there is no tooltip.
		return detailPanel == null ? null : detailPanel.getTooltipAt(p.x);
	}

	@Override
	public void paint(Bounds b, Graphics2D g) {

		g.translate(owner.getLeftMargin(), 0);

		// Kept so the caller's antialiasing hint is restored after painting.
		Object antialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Rectangle clip = g.getClipBounds();
		Color oldColor = g.getColor();
		g.setColor(Color.WHITE);
		g.fill(clip);
		g.setColor(oldColor);

		drawTicks(g, owner.computeStartPixel(clip, true), owner.computeEndPixel(clip, true));
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(100, rulerHeight);
	}

	protected String formatValue(int value, int level) {
		return formatValueWithUnits(value, level, 0);
	}

	protected String formatValueWithUnits(int value, int level, int minUnitsValue) {
		StringBuffer s = new StringBuffer();

		// The modes are tried in this order: raw labels, then hover times, then scaled units.
		if (owner.usesRawLabels()) {
			// Number display
			s.append(Math.round(value / 1000.0) + 1);
		} else if (owner.supportsHover()) {
			// hover times
			appendTime(s, value, owner.getTickLevel() - level);
		} else {
			appendScaled(s, value, level, minUnitsValue);
		}
		return s.toString();
	}

	protected void appendTime(StringBuffer s, int value, int coarseness) {
		// Splits the value into minutes, seconds and milliseconds using the coarsest, coarse and
		// base scales; the 1l keeps min * scale in long arithmetic.
		int min = (int) (value / owner.getCoarsestScale());
		int remain = (int) (value - 1l * min * owner.getCoarsestScale());

		int sec = (int) (remain / owner.getCoarseScale());
		remain -= sec * owner.getCoarseScale();

		int msec = (int) (remain / owner.getBaseScale());

		s.append(min);

		// only show min if coarseness is large enough
		if (coarseness > owner.getMinPrecision() + 4) {
			s.append(" min");
		} else {
			s.append(':');
			if (sec < 10) {
				s.append('0');
			}
			s.append(sec);
			int msecDigits = owner.getMinPrecision() + 3 - coarseness;
			if (msecDigits > 0) {
				// The milliseconds are left-padded to three digits and then the leading ones are
				// kept, e.g. msec 45 becomes "045", and two digits give ".04".
				char[] msecChars = String.valueOf(msec).toCharArray();
				char[] msecString = new char[] { '0', '0', '0' };
				int length = Math.min(msecChars.length, 3);
				System.arraycopy(msecChars, 0, msecString, 3 - length, length);

				s.append('.');
				msecDigits = Math.min(3, msecDigits);
				for (int i = 0; i < msecDigits; i++) {
					s.append(msecString[i]);
				}
			}
		}
	}

	protected void appendShortTime(StringBuffer s, int value, int coarseness) {
		appendScaled(s, value, coarseness, 0);
	}

	/**
	 * The first scale that the major spacing reaches, going from coarsest to finest, sets the
	 * unit, and the value is split into whole units and a remainder. The return value is the
	 * number of fraction digits written, which lets minUnitsValue reuse this method.
	 */
	protected int appendScaled(StringBuffer buf, int value, int coarseness, int minUnitsValue) {
		String units;
		int whole;
		int fraction;

		int majorSpacing = owner.getMajorTickSpacing();
		if (majorSpacing >= owner.getCoarsestScale()) {
			units = "min";
			whole = (int) (value / owner.getCoarsestScale());
			fraction = (int) (value - 1l * whole * owner.getCoarsestScale());
		} else if (majorSpacing >= owner.getCoarseScale()) {
			units = "s";
			whole = (int) (value / owner.getCoarseScale());
			fraction = (int) (value - 1l * whole * owner.getCoarseScale());
		} else if (majorSpacing >= owner.getBaseScale()) {
			units = "ms";
			whole = (int) (value / owner.getBaseScale());
			fraction = (int) (value - 1l * whole * owner.getBaseScale());
		} else {
			units = "µs";
			whole = (int) (value / owner.getFinestScale());
			fraction = (int) (value - 1l * whole * owner.getFinestScale());
		}

		buf.append(whole);
		// The whole-digit count is taken as the buffer length after the whole part is appended.
		int wholeLength = buf.length();

		// a lone '0' counts as no whole digits
		if (buf.length() == 1 && buf.charAt(0) == '0') {
			wholeLength = 0;
		}

		// With a minUnitsValue, the digit count is whatever formatting that value alone needs,
		// computed on a scratch buffer; otherwise it is coarseness minus the whole digits, capped
		// at 3, e.g. coarseness 4 and whole 12 give 2.
		int fractionDigits = minUnitsValue > 0 ? appendScaled(new StringBuffer(), minUnitsValue, coarseness, 0) : Math
				.min(3, coarseness - wholeLength);
		if (fractionDigits > 0) {
			char[] fractionChars = String.valueOf(fraction).toCharArray();
			char[] fractionString = new char[] { '0', '0', '0' };
			int length = Math.min(fractionChars.length, 3);
			System.arraycopy(fractionChars, 0, fractionString, 3 - length, length);

			buf.append('.');

			// With no whole digits, leading zeros add up to two more digits, e.g. remainder 5 with
			// one digit requested becomes "005" and prints .005 instead of .0.
			if (wholeLength == 0 && fractionString[0] == '0' && fractionDigits < 3) {
				fractionDigits++;
				if (fractionString[1] == '0' && fractionDigits < 3) {
					fractionDigits++;
				}
			}
			for (int i = 0; i < fractionDigits; i++) {
				buf.append(fractionString[i]);
			}
		}

		buf.append(' ');
		buf.append(units);

		return fractionDigits;
	}

	private void drawTicks(Graphics2D g, int startView, int endView) {
		int majorInterval = owner.getMajorTickSpacing();
		// A zero spacing would keep the loop below from ever advancing.
		if (majorInterval == 0) {
			return;
		}
		double unitsPerPixel = owner.getUnitsPerPixel();

		Line2D line = new Line2D.Double();

		// Starts at the multiple of the spacing at or below startView, e.g. 2350 with spacing 1000
		// starts at 2000.
		for (int x = startView - startView % majorInterval; x <= endView; x += majorInterval) {
			int i = (int) (x / unitsPerPixel);

			// In raw-label mode no major tick lines are drawn, only labels.
			if (!owner.usesRawLabels()) {
				// Value zero gets a full-height gray origin line as well as its tick.
				if (x == 0) {
					line.setLine(i, 0, i, rulerHeight);
					Color oldColor = g.getColor();
					g.setColor(AbstractTimelinePanel.GRAY);
					g.draw(line);
					g.setColor(oldColor);
				}

				line.setLine(i, 0, i, TICK_HEIGHT);
				g.draw(line);
			}

			drawMinorTicks(g, i, line);

			drawLabel(g, i, x);
		}

		// Markers are painted only on a time scale with a detail panel; the highlight is always
		// painted.
		if (owner.isTimeScale() && owner.getDataModel().getDetailPanel() != null) {
			owner.paintMarkers(g, startView, endView, rulerHeight);
		}
		owner.paintHighlight(g, startView, endView, rulerHeight);
	}

	private void drawLabel(Graphics2D g, int x, int value) {
		String label = formatValue(value, 0);
		FontMetrics fm = g.getFontMetrics();
		int w = fm.stringWidth(label);
		int h = fm.getAscent();

		// With no left margin the label at zero is skipped, since centering it would start it left
		// of the origin.
		if (owner.getLeftMargin() > 0 || value > 0) {
			g.drawString(label, x - w / 2, TICK_HEIGHT + h);
		}
	}

	private void drawMinorTicks(Graphics2D g, int baseX, Line2D line) {
		int majorInterval = owner.getMajorTickSpacing();
		int minorInterval = owner.getMinorTickSpacing();
		// A zero minor spacing would make the loop below never advance.
		if (owner.usesRawLabels() || minorInterval == 0) {
			return;
		}
		boolean showMinorTicks = owner.hasMinorTicks();
		double unitsPerPixel = owner.getUnitsPerPixel();
		// do not draw minor ticks that may be closer than 5 pixels
		if (minorInterval / unitsPerPixel < 5.0) {
			return;
		}
		// Minor ticks fill the gap after this major tick, excluding both major positions.
		for (int n = minorInterval; n < majorInterval; n += minorInterval) {
			int x = baseX + (int) (n / unitsPerPixel);

			line.setLine(x, 0, x, MINOR_TICK_HEIGHT);
			g.draw(line);

			// When enabled, each minor tick continues to the full ruler height as a light gray
			// grid line.
			if (showMinorTicks) {
				line.setLine(x, MINOR_TICK_HEIGHT + 1, x, rulerHeight);
				Color oldColor = g.getColor();
				g.setColor(MINOR_TICK_COLOR);
				g.draw(line);
				g.setColor(oldColor);
			}
		}
	}
}
