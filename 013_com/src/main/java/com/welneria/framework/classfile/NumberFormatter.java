/*
 * Formats numbers for display with the default locale's separators: longs get digit grouping,
 * doubles of 1 or more get grouping and up to two decimals, and smaller doubles get three
 * significant digits.
 */
package com.welneria.framework.classfile;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class NumberFormatter {

	public static final char GROUPING_SEPARATOR = new DecimalFormatSymbols().getGroupingSeparator();
	public static final char DECIMAL_SEPARATOR = new DecimalFormatSymbols().getDecimalSeparator();
	
	
	/**
	 * Returns the value with a grouping separator between every three digits, e.g. 3,200.
	 */
	public static String formatLong( long value ) {
		String str = String.valueOf( value );
		// Three characters or fewer, such as 999 or -99, never need a separator.
		if ( str.length() > 3 ) {
			StringBuilder result = new StringBuilder();
			int firstNonSign = 0;
			char[] chars = str.toCharArray();
			if ( chars[0] == '-')
				firstNonSign = 1;
			for ( int k = 0; k < chars.length; k++ ) {
				// A separator goes before each digit whose count of remaining characters is a
				// multiple of three, but never before the first digit, so 1234567 gives 1,234,567
				// and -1234 gives -1,234.
				if ( k > firstNonSign && k != (chars.length - 1) ) {
					if ( ((chars.length - k) % 3) == 0 )
						result.append( GROUPING_SEPARATOR );
				}
				result.append( chars[k] );
			}
			return result.toString();
		}
		else {
			return str;
		}
	}
	
	
	/**
	 * Returns values of 1 or more with grouping and up to two decimals,
	 * smaller values with three significant digits.
	 */
	public static String formatDouble(double value ) {
		if ( value >= 1.0 ) {
			// Each thread gets its own DecimalFormat because DecimalFormat is not thread-safe;
			// 3200.456 formats as 3,200.46.
			DecimalFormat format = formatCache.get();
			return format.format( value );	
		}
		else {
			// Rounds to three significant digits and drops trailing zeros, so 0.012345 gives
			// 0.0123 and 0.5 stays 0.5; negative values also take this branch.
			BigDecimal bd = new BigDecimal(value,new MathContext( 3 ));
			bd = bd.stripTrailingZeros();
			return bd.toPlainString().replace( '.', DECIMAL_SEPARATOR );
		}
	}
	
	private static final ThreadLocal<DecimalFormat> formatCache = ThreadLocal.withInitial( 
			()->{
				DecimalFormat format = new DecimalFormat( "#,##0.##" );
	            return format;
	        }
	);
}
