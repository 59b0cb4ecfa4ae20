/*
 * Shows a color swatch next to a browse button and lets the user pick a new color in a
 * JColorChooser dialog, parented to the window that holds the panel. If the picked color differs
 * from the current one, the swatch is updated and every registered ChangeListener is notified.
 * setColor changes the swatch without notifying anyone. The constructor must create the components
 * before laying them out and attaching the listener.
 */
package com.welneria.framework.gui;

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

public class ColorChooserButton extends JPanel implements ActionListener {
   private JLabel swatchLabel;
   private ColorSwatchIcon swatchIcon;
   private JButton chooseButton;
   /**
    * The HashSet ignores duplicate registrations and calls listeners in no fixed order.
    */
   private Set<ChangeListener> changeListeners = new HashSet();

   public ColorChooserButton() {
      this.createComponents();
      this.layoutComponents();
      this.attachListeners();
   }

   public void actionPerformed(ActionEvent event) {
      if (event.getSource() == this.chooseButton) {
         this.chooseColor();
      }

   }

   public void addChangeListener(ChangeListener listener) {
      this.changeListeners.add(listener);
   }

   public void removeChangeListener(ChangeListener listener) {
      this.changeListeners.remove(listener);
   }

   public Color getColor() {
      return this.swatchIcon.getColor();
   }

   public void setColor(Color color) {
      this.swatchIcon.setColor(color);
      this.swatchLabel.repaint();
   }

   /**
    * JPanel does not pass its enabled state to its children, so the browse button is switched
    * explicitly.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      this.chooseButton.setEnabled(enabled);
   }

   private void createComponents() {
      this.swatchIcon = new ColorSwatchIcon(Color.BLACK, Color.BLACK);
      // The swatch is a square two pixels smaller than the preferred height of a one-line text
      // field, for example 22 for a 24-pixel field, so it sits level with neighbouring fields.
      int swatchSize = (new JTextField(" ")).getPreferredSize().height - 2;
      this.swatchIcon.setWidth(swatchSize);
      this.swatchIcon.setHeight(swatchSize);
      this.swatchLabel = new JLabel(this.swatchIcon);
      this.chooseButton = StyledListCellRendererBase.createBrowseButton();
   }

   private void layoutComponents() {
      // Axis 0 is BoxLayout.X_AXIS, which places the swatch and the button side by side.
      this.setLayout(new BoxLayout(this, 0));
      this.add(this.swatchLabel);
      this.add(this.chooseButton);
   }

   private void attachListeners() {
      this.chooseButton.addActionListener(this);
   }

   private void chooseColor() {
      Color oldColor = this.swatchIcon.getColor();
      // showDialog returns null on cancel, which leaves the color unchanged and fires nothing. The
      // window ancestor is null when the panel is not inside any window.
      Color newColor = JColorChooser.showDialog((Window)SwingUtilities.getAncestorOfClass(Window.class, this), "Choose a color", this.swatchIcon.getColor());
      if (newColor != null && !oldColor.equals(newColor)) {
         this.swatchIcon.setColor(newColor);
         this.fireChangeEvent();
      }

      this.swatchLabel.repaint();
   }

   private void fireChangeEvent() {
      ChangeEvent event = new ChangeEvent(this);

      for(ChangeListener listener : this.changeListeners) {
         listener.stateChanged(event);
      }

   }
}
