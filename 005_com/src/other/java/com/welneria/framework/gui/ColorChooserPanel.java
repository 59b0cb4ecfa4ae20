package com.welneria.framework.gui;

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

/**
 * Re-usable color chooser widget with color swatch and selection button.
 *
 */
public class ColorChooserPanel extends JPanel implements ActionListener
{
  /**
   * The label showing the color swatch.
   */
  private JLabel swatchLabel;
  
  /**
   * An icon for showing a swatch in {@link #swatchLabel}.
   */
  private ColorSwatchIcon colorIcon;
  
  /**
   * A button for launching a color chooser dialog.
   */
  private JButton chooseButton;

  /**
   * Change listeners that are notified when a color is selected. 
   */
  private Set<ChangeListener> changeListeners = new HashSet<ChangeListener>();


  /**
   * Components must exist before layout and listener setup use them, hence this order.
   */
  public ColorChooserPanel()
  {
    createComponents();
    layoutComponents();
    registerListeners();
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getSource() == chooseButton)
    {
      chooseColor();
    }
  }

  /**
   * Add a change listener. Notified when the color is changed.
   */
  public void addChangeListener(ChangeListener listener)
  {
    changeListeners.add(listener);
  }

  /**
   * Remove a change listener.
   */
  public void removeChangeListener(ChangeListener listener)
  {
    changeListeners.remove(listener);
  }

  /**
   * Get the selected color.
   */
  public Color getColor()
  {
    Color value = colorIcon.getColor();
    return value;
  }
  
  /**
   * Set the selected color.
   */
  public void setColor(Color value)
  {
    // No change event is fired here; listeners are notified only for choices made through the
    // dialog.
    colorIcon.setColor(value);
    swatchLabel.repaint();
  }

  /**
   * Set if the color selector is enabled.
   */
  @Override
  public void setEnabled(boolean state)
  {
    super.setEnabled(state);
    // The button is disabled explicitly because disabling the panel does not disable its children.
    chooseButton.setEnabled(state);
  }
  
  
  //
  // Layout and Listener Registration
  //

  /**
   * Helper method to create components.
   */
  private void createComponents()
  {
    // Swatch icon and label
    colorIcon = new ColorSwatchIcon(Color.BLACK, ColorSwatchIcon.DEFAULT_OUTLINE);
    
    // Set dimensions on the swatch icon to match the text field height
    int height = new JTextField(" ").getPreferredSize().height - 2;
    // Text field height minus 2, e.g. a 22 pixel field gives a 20x20 swatch, so the swatch lines
    // up with neighbouring fields.
    colorIcon.setWidth(height);
    colorIcon.setHeight(height);
    
    swatchLabel = new JLabel(colorIcon);
    
    // Choose button
    chooseButton = Dialogs.createSquareButton();
  }

  /**
   * Helper method to layout components.
   */
  private void layoutComponents()
  {
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    add(swatchLabel);
    add(chooseButton);
  }

  /**
   * Helper method to register listeners.
   */
  private void registerListeners()
  {
    chooseButton.addActionListener(this);
  }

  /**
   * Launch a dialog to allow the user to choose a color.
   */
  private void chooseColor()
  {
    // Present the user with a color chooser dialog 
    Color old = colorIcon.getColor(); 
    // Returns null when the user cancels the dialog.
    Color chosen = JColorChooser.showDialog(
        (Window)SwingUtilities.getAncestorOfClass(Window.class, ColorChooserPanel.this), Messages2.getString("color.selector.title"), colorIcon.getColor());

    // Listeners are told only about an actual change; cancelling or picking the same color fires
    // nothing.
    if (chosen != null && !old.equals(chosen))
    {
      colorIcon.setColor(chosen);
      
      fireStateChanged();
    }
    
    swatchLabel.repaint();
  }

  /**
   * Notify everyone that the color changed.
   */
  private void fireStateChanged()
  {
    ChangeEvent evt = new ChangeEvent(this);
    // Listeners are kept in a HashSet, so the notification order is not defined and a listener
    // added twice is called once.
    for (ChangeListener listener : changeListeners)
    {
      listener.stateChanged(evt);
    }
  }

}
