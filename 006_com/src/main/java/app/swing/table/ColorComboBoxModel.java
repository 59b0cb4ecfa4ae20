/*
 * Combo box model for a list of colors, with indexed color access, lookup and insertion.
 */
package app.swing.table;

import java.awt.Color;

import javax.swing.MutableComboBoxModel;

interface ColorComboBoxModel extends MutableComboBoxModel {
  int getColorCount();

  void setColorAt(int index, Color color);

  int indexOfColor(Color color);

  void addColor(Color color);
}
