/*
 * Color selection model that separates alpha from RGB. setSelectedColor keeps the current alpha,
 * setAlpha changes only alpha, and setRawColor stores a color exactly as given.
 */
package app.swing.table;

import java.awt.Color;

import javax.swing.colorchooser.DefaultColorSelectionModel;

class RgbaSelectionModel extends DefaultColorSelectionModel {
  public RgbaSelectionModel() {
    super();
  }

  public RgbaSelectionModel(Color color) {
    super(color);
  }

  // Keeps the current alpha when a color is set through the standard API
  public void setSelectedColor(Color color) {
    // For example, if the current alpha is 128, setting opaque red stores (255, 0, 0, 128).
    int alpha = getSelectedColor().getAlpha();
    super.setSelectedColor(
            new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
  }

  void setAlpha(int alpha) {
    Color color = getSelectedColor();
    // Red, green and blue come from the current color. Alpha outside 0 to 255 makes the Color
    // constructor throw.
    super.setSelectedColor(
            new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
  }

  void setRawColor(Color color) {
    super.setSelectedColor(color);
  }
}
