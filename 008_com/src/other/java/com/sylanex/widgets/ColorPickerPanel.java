/*
 * Shows the current color as a square swatch label next to a chooser button. The button opens the
 * standard Swing color dialog, and picking a different color updates the swatch and notifies the
 * registered change listeners. setColor changes the swatch without notifying anyone. The
 * constructor builds the widgets, then lays them out, then hooks up the button, because each step
 * uses fields set by the one before.
 */
package com.sylanex.widgets;


import com.app.ui.ColorSwatchIcon;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorPickerPanel extends JPanel implements ActionListener
{
  private JLabel label;
  private ColorSwatchIcon swatch;
  private JButton chooserButton;
  /**
   * Because this is a set, adding the same listener twice still gives one call per change, and
   * listeners are called in no fixed order.
   */
  private Set<ChangeListener> listeners = new HashSet<ChangeListener>();

  public ColorPickerPanel()
  {
    createSwatch();
    layoutComponents();
    registerListeners();
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == chooserButton)
      chooseColor();
  }

  public void addChangeListener(ChangeListener listener)
  {
    listeners.add(listener);
  }

  public void removeChangeListener(ChangeListener listener)
  {
    listeners.remove(listener);
  }

  public Color getColor()
  {
    return swatch.getColor();
  }

  public void setColor(Color color)
  {
    swatch.setColor(color);
    // Repainting the label that holds the swatch icon makes the new color show.
    label.repaint();
  }

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    chooserButton.setEnabled(enabled);
  }

  private void createSwatch() {
    swatch = new ColorSwatchIcon(Color.BLACK, Color.BLACK);

    // Size the swatch to match the height of a text field
    int swatchSize = new JTextField(" ").getPreferredSize().height - 2;
    swatch.setWidth(swatchSize);
    swatch.setHeight(swatchSize);

    label = new JLabel(swatch);

    chooserButton = ButtonFactory.createChooserButton();
  }

  private void layoutComponents()
  {
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(label);
    add(chooserButton);
  }

  private void registerListeners()
  {
    chooserButton.addActionListener(this);
  }

  private void chooseColor()
  {
    Color oldColor = swatch.getColor();
    // The dialog is parented to the window holding this panel. If the panel is not yet in a
    // window, this is null and the dialog has no owner.
    Window w = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
    Color newColor = JColorChooser.showDialog(w, "Choose a color",
        swatch.getColor());

    // showDialog returns null on cancel. Listeners fire only when the new color differs from the
    // old one, so choosing the same color again is silent.
    if (newColor != null && !oldColor.equals(newColor))
    {
      swatch.setColor(newColor);
      fireStateChanged();
    }

    label.repaint();
  }

  private void fireStateChanged()
  {
    ChangeEvent e = new ChangeEvent(this);
    for (ChangeListener l : listeners)
      l.stateChanged(e);
  }
}
