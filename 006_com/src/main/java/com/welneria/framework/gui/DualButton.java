/*
 * Gives a combo box cell two identically styled buttons, created without margins or focus
 * painting. sizingButton is returned as the renderer and button as the editor. Only button gets
 * the action listener. setButtonSize and reset act on both buttons, so the rendered and edited
 * cells keep the same size and look.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Change a combobox to behave like a button.
 */
public class DualButton extends ComboBoxRenderer {
  private static final Insets NO_MARGIN = new Insets( 0, 0, 0, 0 );
  private JButton sizingButton;
  private JButton button;

  public DualButton( String text, ActionListener listener ) {
    sizingButton = createButton( text );
    button = createButton( text );
    // Only the editor button fires the listener; sizingButton has none attached.
    button.addActionListener( listener );
  }

  public DualButton( Icon icon, ActionListener listener ) {
    sizingButton = createIconButton( icon );
    button = createIconButton( icon );
    button.addActionListener( listener );
  }

  private JButton createButton( String text ) {
    return styleButton( new JButton( text ) );
  }

  private JButton createIconButton( Icon icon ) {
    return styleButton( new JButton( icon ) );
  }

  private JButton styleButton( JButton newButton ) {
    newButton.setMargin( NO_MARGIN );
    newButton.setFocusPainted( false );
    return newButton;
  }

  public JButton getButton() {
    return button;
  }

  public void setButtonSize( Dimension size ) {
    sizingButton.setPreferredSize( size );
    button.setPreferredSize( size );
  }

  @Override
  public void reset() {
    // updateUI makes both buttons reload their look-and-feel delegates, keeping them consistent
    // with each other.
    sizingButton.updateUI();
    button.updateUI();
  }

  @Override
  protected Component createEditorComponent( Object object, boolean selected ) {
    return button;
  }

  @Override
  protected Component createRendererComponent( Object object, boolean selected, boolean expanded ) {
    return sizingButton;
  }
}
