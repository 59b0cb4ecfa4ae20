/*
 * Shows the current color as a square swatch beside a "..." browse button. Clicking the button
 * opens JColorChooser; when a different color is picked, the swatch updates and each registered
 * ChangeListener is notified. The color lives in the ColorSwatchIcon, and getColor reads it back
 * through renderImage. The constructor creates components before laying them out and wiring the
 * button, since both later steps use them.
 */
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

public class ColorChooserPanel
    extends JPanel
    implements ActionListener {
  private JLabel swatch;
  private ColorSwatchIcon colorIcon;
  private JButton chooseButton;

  /**
   * A raw HashSet, so a listener added twice is notified once, and notification order is
   * unspecified.
   */
  private Set listeners;

  public ColorChooserPanel() {
    listeners = new HashSet();
    initComponents();
    layoutComponents();
    registerListeners();
  }

  /**
   * Invoked when an action occurs.
   *
   * @param e Action event.
   */
  public void actionPerformed( ActionEvent e ) {
    if( e.getSource() == chooseButton) {
      chooseColor();
    }
  }

  public void addChangeListener( ChangeListener listener ) {
    listeners.add( listener );
  }

  public void removeChangeListener( ChangeListener listener ) {
    listeners.remove( listener );
  }

  public Color getColor() {
    return colorIcon.renderImage();
  }

  /**
   * Changing the color through setColor fires no change event; only a pick from the dialog does.
   */
  public void setColor( Color newColor ) {
    colorIcon.setFillColor( newColor );
    swatch.repaint();
  }

  public void setEnabled( boolean value ) {
    super.setEnabled( value );
    chooseButton.setEnabled( value );
  }

  private void initComponents() {
    colorIcon = new ColorSwatchIcon( Color.BLACK, Color.BLACK );

    // Adjust the height such that the swatch matches the button.
    int size = new JTextField( " " ).getPreferredSize().height - 2;
    // Both sides take the computed size, so a text field height of 22 gives a 20 by 20 swatch.
    colorIcon.setWidth( size );
    colorIcon.setHeight( size );
    swatch = new JLabel( colorIcon );
    chooseButton = FileDialogs.createBrowseButton();
  }

  private void layoutComponents() {
    setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
    add( swatch );
    add( chooseButton );
  }

  private void registerListeners() {
    chooseButton.addActionListener( this );
  }

  private void chooseColor() {
    Color oldColor = colorIcon.renderImage();

    // The dialog's parent is the nearest Window ancestor of this panel, and the current color is
    // its starting selection.
    Color newColor = JColorChooser.showDialog(
        (Window)SwingUtilities.getAncestorOfClass( Window.class, this),
        "Choose a color", colorIcon.renderImage() );

    // The dialog returns null on cancel. Cancelling or re-picking the same color changes nothing
    // and notifies no one.
    if( newColor != null && !oldColor.equals( newColor ) ) {
      colorIcon.setFillColor( newColor );
      fireStateChanged();
    }

    // The swatch is repainted whether or not the color changed.
    swatch.repaint();
  }

  private void fireStateChanged() {
    ChangeEvent event = new ChangeEvent( this );

    for( Object listener1 : listeners ) {
      ChangeListener listener = (ChangeListener)listener1;
      listener.stateChanged( event );
    }
  }
}
