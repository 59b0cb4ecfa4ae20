/*
 * Converts between Integer values and decimal text, clamping parsed numbers into a fixed range
 * held as BigIntegers. The Class arguments are ignored. The one-argument methods pass a lazily
 * loaded Integer class to their two-argument forms. Formatting returns toString, or null for null.
 */
package app.filter;

import java.math.BigInteger;

import app.convert.Converter2;

final class LinearConverter implements Converter2 {
	static final BigInteger MIN_VALUE =
		new BigInteger(Integer.toString(Integer.MIN_VALUE));
	static final BigInteger MAX_VALUE =
		new BigInteger(Integer.toString(Integer.MAX_VALUE));

	private final BigInteger minimum;
	private final BigInteger maximum;

	LinearConverter(int min, int max) {
		this(toBigInteger(min), toBigInteger(max));
	}

	LinearConverter(BigInteger min, BigInteger max) {
		this.minimum = min;
		this.maximum = max;
	}

	public String format(Integer value) {
		return format(
			value, 
			(integerClass == null)? (
				integerClass = loadClass("java.lang.Integer")
			) : integerClass
		);
	}
	public String format(Object value, Class type) {
		return (value != null)? value.toString() : null;
	}
	
	public Integer parse(String text) {
		return (Integer) 
			parse(
				text, 
				(integerClass == null)? (
					integerClass = loadClass("java.lang.Integer")
				) : integerClass
			);
	}

	public Object parse(String text, Class type) {
		Object value = null;
		// Null or empty text yields null; text that is not a decimal integer makes the BigInteger
		// constructor throw NumberFormatException.
		if (text != null && text.length() != 0) {
			BigInteger number = new BigInteger(text);

			// For example, with a range of 0 to 100, "250" becomes 100 and "-5" becomes 0.
			// Clamping happens before intValue, so bounds within int range keep the result exact.
			if (number.compareTo(this.maximum) > 0)
				number = this.maximum;
			if (number.compareTo(this.minimum) < 0)
				number = this.minimum;

			value = new Integer (number.intValue());
		}

		return value;
	}

	private static BigInteger toBigInteger(int i) {
		return new BigInteger(Integer.toString(i));
	}

	static Class integerClass;
	static Class loadClass(String typeName) {
		try {
			return Class.forName(typeName);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
