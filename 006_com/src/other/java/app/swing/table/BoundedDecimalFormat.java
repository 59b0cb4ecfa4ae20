/*
 * Converts between text and Double values, swapping '.' for the locale's decimal separator and
 * clamping parsed values into [min, max] with BigDecimal comparisons. Formatting relies on
 * Double.toString, so large values such as 1.0E10 come out in exponent notation. With a comma
 * separator, "1,5" parses to 1.5.
 */
package app.swing.table;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import graph.transform.Converter;

final class BoundedDecimalFormat implements Converter
{
	/**
	 * Widest finite double range, for callers that need unbounded limits.
	 */
	static final BigDecimal MIN_VALUE = new BigDecimal(-Double.MAX_VALUE);
	static final BigDecimal MAX_VALUE = new BigDecimal(Double.MAX_VALUE);
	private final BigDecimal min;
	private final BigDecimal max;
	private final char decimalSeparator;
	
	BoundedDecimalFormat(Locale locale, double min, double max)
	{
		// new BigDecimal(double) keeps the exact binary value of each bound.
		this(locale, new BigDecimal(min), new BigDecimal(max));
	}
	
	BoundedDecimalFormat(Locale locale, BigDecimal min, BigDecimal max)
	{
		decimalSeparator = new DecimalFormatSymbols(locale).getDecimalSeparator();
		this.min = min;
		this.max = max;
	}
	
	public String format(Double value)
	{
		return format(value, doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass);
	}
	
	public String format(Object value, Class type)
	{
		// The type argument is ignored; a null value formats to null.
		return value != null ? value.toString().replace('.', decimalSeparator) : null;
	}
	
	public Double parse(String s)
	{
		return (Double)parse(s, doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass);
	}
	
	public Object parse(String s, Class type)
	{
		// Null or empty text returns null, which callers treat as a signal to fall back to another
		// value.
		if (s != null && s.length() != 0)
		{
			// Malformed text, including grouping separators, makes the BigDecimal constructor
			// throw NumberFormatException.
			BigDecimal decimal = new BigDecimal(s.replace(decimalSeparator, '.'));
			// Clamping happens before conversion: with max 10, "12,5" yields 10.0.
			if (decimal.compareTo(max) > 0)
			{
				decimal = max;
			}
			if (decimal.compareTo(min) < 0)
			{
				decimal = min;
			}
			return new Double(decimal.doubleValue());
		}
		return null;
	}

	/**
	 * Lazily loaded, cached Double class shared by the single-argument format and parse.
	 */
	static Class doubleClass;

	static Class loadClass(String className)
	{
		try 
	 	{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
