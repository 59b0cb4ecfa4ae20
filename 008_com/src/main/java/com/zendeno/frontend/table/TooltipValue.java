/*
 * Pairs display text with tooltip text; toString returns the display text, so code that renders
 * via toString shows only the text.
 */
package com.zendeno.frontend.table;

public class TooltipValue
{
	private String text;
	private String tooltip;

	public TooltipValue(String text, String tooltip)
	{
		this.text = text;
		this.tooltip = tooltip;
	}

	public String getText()
	{
		return text;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public String toString()
	{
		return text;
	}
}
