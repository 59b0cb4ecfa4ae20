package com.welneria.framework.classfile;

import com.welneria.framework.localization.Messages;

/**
 * The different ways you can use to express a range of numbers.
 */
public enum RangeMode {
	/**
	 * For EQUALS, GREATER_THAN_OR_EQUAL and LESS_THAN_OR_EQUAL, range is ignored when matching.
	 * For BETWEEN, both bounds are inclusive.
	 */
	EQUALS( Messages.getString("range.number.mode.equals") ) {
		public boolean	matchesLong( long val, long standard, long range )		{ return val == standard; }
		// This is exact double equality, so values that differ only by rounding do not match.
		public boolean	matchesDouble( double val, double standard, double range ) { return val == standard; }
		public String	describeRange( String standard, String range )		{ return standard; }
	},
	
	GREATER_THAN_OR_EQUAL( "\u2265" ) {
		public boolean 	matchesLong(	long val, long standard, long range )	{ return val >= standard; }
		public boolean 	matchesDouble(	double val, double standard, double range ) { return val >= standard; }
		public String	describeRange( String standard, String range )	{ 
			return this + " " + standard;
		}
	},
	
	LESS_THAN_OR_EQUAL( "\u2264" ) {
		public boolean 	matchesLong(	long val, long standard, long range )	{ return val <= standard; }
		public boolean 	matchesDouble(	double val, double standard, double range ) { return val <= standard; }
		public String	describeRange( String standard, String range )	{ 
			// The description uses the range string, not standard, even though matchesLong
			// compares against standard.
			return this + " " + range;
		}
	},
	
	BETWEEN( Messages.getString("range.number.mode.between") ) {
		public boolean 	matchesLong( long val, long standard, long range ) { 
			// If standard is greater than range, nothing matches.
			return val >= standard && val <= range; 
		}
		public boolean 	matchesDouble(	double val, double standard, double range ) { 
			return val >= standard && val <= range; 
		}
		public String	describeRange( String standard, String range )	{ 
			return Messages.getString("number.comparison.between", standard, range );  
		}
	} ;
	
	/**
	 * Creates a range mode with the given display label.
	 */
	RangeMode( String label ) {
		this.label = label;
	}
	
	/**
	 * Returns true if this range mode matches the given value, where
	 * standard is the lower (or compared) bound and range the upper bound.
	 * @return true if the range mode matches (<i>eg</i> range.contains(val) )
	 */
	public abstract boolean matchesLong( long val, long standard, long range );
	public abstract boolean matchesDouble( double val, double standard, double range );



	/**
	 * Returns how this range would be described, with both bounds formatted and followed by the given unit.
	 */
	public String describeLongRange( long standard, long range, String multiplier ) {
		// The unit is appended directly after each number, with no space. Example: (1500, 2000,
		// "ms") gives "1,500ms" and "2,000ms".
		return describeRange( formatLong( standard, multiplier ), formatLong( range, multiplier ) );
	}

	/**
	 * Returns how this range would be described, with both bounds formatted and followed by the given unit.
	 */
	public String describeDoubleRange( double standard, double range, String multiplier ) {
		return describeRange( formatDouble( standard, multiplier ), formatDouble( range, multiplier ) );
	}

	
	
	
	

	/**
	 * Returns a string representation of how this range would describe the given bounds
	 * using their respective strings.  For example:
	 * <code>GREATER_THAN_OR_EQUAL("2","5") --&gt; "&#8805; 2"</code>
	 */
	public abstract String describeRange( String standard, String range );


	
	
	private static String formatLong( long val, String unit ) {
		return NumberFormatter.formatLong( val ) + unit;
	}
	
	private static String formatDouble( double val, String unit ) {
		return NumberFormatter.formatDouble( val ) + unit;
	}
	

	public String toString() { return label; }
	private final String label;
}
