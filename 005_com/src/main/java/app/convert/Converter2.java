package app.convert;

/**
 * Converts values to text and back for a given target type.
 */
public interface Converter2 {

	/**
	 * Formats the value as text; a null value gives null.
	 */
	String format(Object value, Class type);

	/**
	 * Parses the text into a value of the given type; null or empty text gives null.
	 */
	Object parse(String text, Class type);
}
