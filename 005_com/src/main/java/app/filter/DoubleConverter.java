package app.filter;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import app.convert.Converter2;

/**
 * Converter implementation for Double type. Unlike default implementation of
 * {@link java.lang.Double Double} string conversion, the localized separator is
 * used.
 * 
 */
final class DoubleConverter implements Converter2 {

  /** The minimal double. */
  static final BigDecimal MIN_DOUBLE = new BigDecimal(-Double.MAX_VALUE);

  /** The maximal double. */
  static final BigDecimal MAX_DOUBLE = new BigDecimal(Double.MAX_VALUE);

  static Class doubleClass;

  private final BigDecimal min;

  private final BigDecimal max;

  private final char decimalSeparator;

  /**
   * Create a new Converter for the given locale.
   * 
   * @param locale the locale
   * @param min the minimal double value.
   * @param max the maximal double value.
   */
  DoubleConverter(final Locale locale, final double min, final double max) {
    this(locale, new BigDecimal(min), new BigDecimal(max));
  }

  /**
   * Create a new Converter for the given locale.
   * 
   * @param locale the locale
   * @param min the minimal double value.
   * @param max the maximal double value.
   */
  DoubleConverter(final Locale locale, final BigDecimal min,
      final BigDecimal max) {
    final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
    this.decimalSeparator = symbols.getDecimalSeparator();
    this.min = min;
    this.max = max;
  }

  /**
   * Returns the String representation.
   * 
   * @param objectToConvert the double to convert.
   * 
   * @return the String representation.
   */
  public String format(final Double objectToConvert) {
    // The class object is loaded lazily and cached in a static field without synchronization. A
    // race only loads the same class twice.
    return this.format(objectToConvert, doubleClass == null
        ? (doubleClass = DoubleConverter.loadClass("java.lang.Double"))
        : doubleClass);
  }

  /**
   * Returns the String representation.
   * 
   * @param objectToConvert the object to convert.
   * @param targetClass the target class. This argument is currently not used.
   * 
   * @return the String representation.
   */
  public String format(final Object objectToConvert, final Class targetClass) {
    // Relies on Double.toString using '.'. Exponent forms such as 1.0E10 pass through with only
    // the separator replaced.
    if (null != objectToConvert) {
      return objectToConvert.toString().replace('.', this.decimalSeparator);
    }
    return null;
  }

  /**
   * Returns the double object for given String representation.
   * 
   * @param objectToConvert the String to convert.
   * 
   * @return the double object.
   */
  public Double parse(final String objectToConvert) {
    return (Double) this.parse(objectToConvert, doubleClass == null
        ? (doubleClass = DoubleConverter.loadClass("java.lang.Double"))
        : doubleClass);
  }

  /**
   * Returns the Object for given String representation.
   * 
   * @param objectToConvert the String to convert.
   * @param targetClass the type of object to return. This argument is
   *        currently not used.
   * 
   * @return the double object.
   */
  public Object parse(final String objectToConvert, final Class targetClass) {
    // Null or empty input yields null. Text that is not a number throws NumberFormatException from
    // BigDecimal, and text such as NaN or Infinity is rejected there too.
    if ((null != objectToConvert) && (objectToConvert.length() != 0)) {
      BigDecimal value = new BigDecimal(objectToConvert.replace(
          this.decimalSeparator, '.'));

      // Out-of-range input is clamped to [min, max] instead of rejected. With max = 100, "250"
      // parses to 100.0.
      if (value.compareTo(this.max) > 0) {
        value = this.max;
      }

      if (value.compareTo(this.min) < 0) {
        value = this.min;
      }

      return new Double(value.doubleValue());
    }
    return null;
  }

  static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    } catch (final ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
