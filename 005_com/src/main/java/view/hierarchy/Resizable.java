/*
 * Contract for node settings that can size to their content and carry padding and margin insets.
 */
package view.hierarchy;

import c.geom.DoubleInsets;

public interface Resizable {
  boolean isSizeToContent();

  void setSizeToContent(boolean flag);

  void setPadding(DoubleInsets padding);

  DoubleInsets getPadding();

  void setMargins(DoubleInsets margins);

  DoubleInsets getMargins();
}
