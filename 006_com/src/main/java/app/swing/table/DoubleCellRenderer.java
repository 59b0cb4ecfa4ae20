/*
 * Formats Double cell values as text with a DecimalFormatter that setContent builds from the
 * spec's locale and its Double minimum and maximum, falling back to default bounds. formatValue
 * depends on setContent having run first, and it shows an empty string when the formatter returns
 * null.
 */
package app.swing.table;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * A cell renderer for double values.
 * @see NumberFormatter2
 */
final class DoubleCellRenderer extends DefaultRenderer {
  private DecimalFormatter formatter;

  private DoubleCellRenderer() {
    super(null);
  }

  @Override
  public void setContent(DialogContent item) {
    super.setContent(item);

    CellSpec spec = item.getSpec();

    Object minValue = spec.get(EditorKeys.minimumKey);
    Object maxValue = spec.get(EditorKeys.maximumKey);

    BigDecimal minimum = (minValue instanceof Double)
        ? new BigDecimal(minValue.toString())
        : DecimalFormatter.defaultMinimum;

    BigDecimal maximum = (maxValue instanceof Double)
        ? new BigDecimal(maxValue.toString())
        : DecimalFormatter.defaultMaximum;

    Locale locale = (Locale) spec.get(EditorKeys.localeKey);
    formatter = new DecimalFormatter(locale, minimum, maximum);
  }

  @Override
  String formatValue(Object value) {
    String result = formatter.format(value, Double.class);

    return (result != null) ? result : "";
  }

  /**
   * Package constructor taking a ConstructorAccess token; it delegates to the private constructor.
   */
  DoubleCellRenderer(ConstructorAccess access) {
    this();
  }
}
