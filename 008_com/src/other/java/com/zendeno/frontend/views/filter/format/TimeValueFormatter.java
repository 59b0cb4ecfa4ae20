/*
 * Formats time values as styled duration text, optionally relative to the settings' base time and
 * followed by a grey date-time stamp.
 */
package com.zendeno.frontend.views.filter.format;

import com.sylanex.ui.widgets.StyleUtil;
import com.sylanex.ui.widgets.Renderers;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.window.common.DurationFormat;

import java.sql.Date;
import java.text.DateFormat;

public class TimeValueFormatter extends Renderers.FormattingRenderer {
	public static final DateFormat dateFormat = DateFormat.getDateTimeInstance();

	private MainWindow app;
	private boolean relative;
	private boolean compact;
	private boolean showDate;
	private DurationFormat.Style style;

	public TimeValueFormatter(MainWindow app, boolean relative, boolean compact, boolean showDate, DurationFormat.Style style) {
		super(4, false, true);
		this.app = app;
		this.relative = relative;
		this.compact = compact;
		this.showDate = showDate;
		this.style = style;
		setStyled(true);
	}

	/**
	 * Returns null when the base seconds are zero or less; otherwise formats base seconds times
	 * 1000 plus millis as a date-time.
	 */
	static public String formatTimestamp(long millis, MainWindow app) {
		long base = app.getSettings().getBaseSeconds() * 1000L;
		if (base <= 0) {
			return null;
		}
		return dateFormat.format(new Date(base + millis));
	}
	
	@Override
	protected Object format(Object value) {
		if (value != null) {
			long millis;
			if (value instanceof Integer) {
				// Integer values are multiplied by 10000, so 3 becomes 30000; any other value must
				// be a Long.
				millis = (int)value * 10000L;
			} else {
				millis = (long)value;
			}

			// Zero is tested before the relative shift, so in non-compact mode a raw zero gets no
			// date stamp.
			boolean zero = (millis == 0);
			
			if (relative) {
				millis -= app.getSettings().getBaseMillis();
			}
			
			StringBuilder buf = new StringBuilder(StyleUtil.escape(DurationFormat.format(millis, compact, style)));
			
			if (relative && showDate && (compact || !zero)) {
				buf.append(" {[");
				buf.append(StyleUtil.escape(formatTimestamp(millis / 1000, app)));
				buf.append("]:f:(128,128,128)}");
			}
			
			return buf.toString();
		} else {
			return value;
		}
	}	
}
