/*
 * Formats time values given in microseconds for display, and shows n/a for a sentinel object.
 * Numbers are written through the shared time formatting, using the tree scope and the view type
 * set by setContext; other values go to the base formatter. Export writes raw numbers and puts the
 * unit in the header.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.Formatters;
import com.zendeno.frontend.shared.components.TimeFormatting;
import com.zendeno.frontend.shared.components.export.ExportFormatter;
import com.zendeno.frontend.shared.components.export.UnitLabels;
import com.zendeno.frontend.shared.components.scope.TreeScope;
import com.zendeno.settings.option.ViewType;

import java.util.List;

/**
 * Formats microsecond values, showing "n/a" for the marker object.
 */
public class TimeFormatter extends Formatters.NumberFormatter implements ExportFormatter
{
	
	/**
	 * Compared by identity, so only this exact object shows as n/a.
	 */
	public static final Object NA_MARKER = new Object();
	private static final String NA_TEXT = "n/a";
	
	private TreeScope settings;
	private ViewType context;
	
	
	public TimeFormatter(TreeScope settings)
	{
		super(4, false, true);
		this.settings = settings;
	}
	
	
	public void setContext(ViewType context)
	{
		this.context = context;
	}
	
	
	@Override
	protected Object formatValue(Object value)
	{
		if (value == NA_MARKER)
			return NA_TEXT;
		else if (value instanceof Number)
		{
			StringBuilder sb = new StringBuilder();
			// context is null until setContext is called, and it is passed on as it is.
			TimeFormatting.appendTime(sb, ((Number) value).longValue(), settings, context);
			return sb.toString();
		}
		else
			return super.formatValue(value);
	}

	
	@Override
	public void addHeaderTexts(List<String> texts, String pluralName)
	{
		texts.add(pluralName + UnitLabels.unitSuffix("microseconds"));
	}

	
	@Override
	public void addValueTexts(List<String> texts, Object obj)
	{
		// Export writes the raw value rather than the formatted cell text; for example 1500 stays
		// 1500 under a microseconds header.
		if (obj == NA_MARKER)
			texts.add(NA_TEXT);
		else
			texts.add(String.valueOf(obj));
	}
}
