/*
 * Right-aligned cell renderer that shows NA_VALUE as n/a, formats any Number as a long through the
 * application formatter, and leaves other values to the superclass.
 */
package com.zendeno.frontend.summaryview;

import com.welneria.framework.gui.TableSupport;
import com.zendeno.frontend.FrontendApplication;

public class NumericCellFormatter extends TableSupport.StyledCellRenderer {
	
	public NumericCellFormatter() {
		super(RIGHT, false, true);
	}
	
	/**
	 * Compared by identity, so only this exact object renders as n/a.
	 */
	public static final Object NA_VALUE = new Object();
	
	@Override
	protected Object formatValue(Object value) {
		if (value == NA_VALUE) {
			return "n/a";
		} else if (value instanceof Number) {
			return FrontendApplication.formatNumber(((Number) value).longValue());
		}
		return super.formatValue(value);
	}
}
