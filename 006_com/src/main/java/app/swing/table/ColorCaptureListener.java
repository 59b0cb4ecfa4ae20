/*
 * Action listener that stores the chooser's current color when it fires, so getColor returns null
 * until it has run at least once.
 */
package app.swing.table;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.JColorChooser;

class ColorCaptureListener implements ActionListener, Serializable {
  JColorChooser chooser;
  Color color;

  public ColorCaptureListener(JColorChooser chooser) {
    this.chooser = chooser;
  }

  public void actionPerformed(ActionEvent e) {
    color = chooser.getColor();
  }

  public Color getColor() {
    return color;
  }
}
