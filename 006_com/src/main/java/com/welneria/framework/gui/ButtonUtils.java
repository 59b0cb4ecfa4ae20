/*
 * Lays out buttons in a horizontal or vertical Box and gives every JButton in the row the same
 * width. It also applies platform-dependent button styling. horizontalBox and verticalBox first
 * pass the array through equalizeButtons, which measures the buttons, pins their sizes and puts a
 * zero-size rigid area before each JButton. addComponents then fills the box, adding glue as the
 * bit flags ask.
 */
package com.welneria.framework.gui;

import com.welneria.framework.platform.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public class ButtonUtils {
  public static final int GLUE_NONE = 0;
  public static final int GLUE_LEADING = 1;
  public static final int GLUE_TRAILING = 1 << 1;
  /**
   * The two bits summed give 3, so both bit tests in addComponents pass.
   */
  public static final int GLUE_BOTH = GLUE_LEADING + GLUE_TRAILING;

  public static final Icon BLANK_ICON = new SizedIcon(0, 16);

  public static final String EQUALIZE_PROPERTY = "buttonEqualize";
  public static final String ORIGINAL_ICON_PROPERTY = "originalIcon";

  /**
   * Both sizes are 0 by 0, so the rigid areas built from either take no space; equalizeWidths and
   * equalizeWidthsWithGap differ only in which one they pass.
   */
  private static final Dimension RIGID_GAP_SIZE = new Dimension(0,0);
  private static final Dimension EQUALIZE_SIZE = new Dimension(0,0);

  private ButtonUtils() {
  }

  public static Box horizontalBox( Component[] components, int glue ) {
    Box box = Box.createHorizontalBox();
    components = ButtonUtils.equalizeWidthsWithGap( components );
    addComponents( box, components, Box.createHorizontalGlue(), glue );
    return box;
  }

  public static Box verticalBox( Component[] components, int glue ) {
    Box box = Box.createVerticalBox();
    components = ButtonUtils.equalizeWidths( components );
    addComponents( box, components, Box.createVerticalGlue(), glue );
    return box;
  }

  /**
   * Glue is chosen by bit tests on glueMode, so GLUE_NONE adds none. Null entries in the array are
   * skipped.
   */
  private static void addComponents( Box box, Component[] components, Component glue, int glueMode ) {
    if( (glueMode & GLUE_LEADING) != 0) {
      box.add( glue );
    }

    for( Component component : components ) {
      if( component != null) {
        box.add( component );
      }
    }

    if( (glueMode & GLUE_TRAILING) != 0) {
      box.add( glue );
    }
  }

  public static Component[] equalizeWidths( Component[] components ) {
    return equalizeButtons(components, EQUALIZE_SIZE);
  }

  public static Component[] equalizeWidthsWithGap( Component[] components ) {
    return equalizeButtons(components, RIGID_GAP_SIZE);
  }

  private static Component[] equalizeButtons( Component[] components, Dimension insertSize ) {
    List<Component> componentList = new LinkedList<Component>();
    List<JButton> buttonList = new LinkedList<JButton>();
    int maxWidth = 0;

    // Equalize button widths. Note that a null component is ok. Allows for holes
    // in componentlist.
    for( Component component : components ) {
      // Only JButtons are measured and resized; every other non-null component passes through in
      // place.
      if( component instanceof JButton ) {
        JButton button = (JButton)component;

        // Clearing the preferred size makes getPreferredSize recompute from the button's content,
        // so a width pinned by an earlier call does not stick. Buttons without text keep any size
        // already set on them.
        if( button.getText() != null && button.getText().length() != 0 ) {
          button.setPreferredSize( null );
        }

        // A client property of Boolean.FALSE leaves the button out of width matching. It still
        // gets a rigid area placed before it.
        Boolean include = (Boolean)button.getClientProperty( EQUALIZE_PROPERTY );

        if( include == null || include ) {
          maxWidth = Math.max( maxWidth, button.getPreferredSize().width  );
          buttonList.add( button );
        }

        // A rigid area goes before every JButton, so the returned array grows by one entry per
        // button.
        componentList.add( Box.createRigidArea( insertSize ) );
      }

      if( component != null) {
        componentList.add( component );
      }
    }

    // Second pass: each included button gets the widest preferred width as its preferred, minimum
    // and maximum width, keeping its own height. Widths 60 and 85 both become 85.
    for( JButton button : buttonList ) {
      Dimension preferredSize = button.getPreferredSize();
      preferredSize.width = maxWidth;
      button.setPreferredSize(preferredSize);
      button.setMinimumSize(preferredSize);
      button.setMaximumSize(preferredSize);
    }

    // List.toArray reuses the caller's array only when the list fits in it; otherwise it returns a
    // new array.
    return componentList.toArray( components );
  }

  public static void fixSize( JComponent component ) {
    Dimension size = component.getPreferredSize();
    component.setSize( size );
    component.setMinimumSize( size );
    component.setMaximumSize( size );
  	component.setPreferredSize( size );
  }

  public static <T extends AbstractButton> T applyDefaultStyle( T button ) {
    return applyButtonStyle( button, false );
  }

  public static <T extends AbstractButton> T applyButtonStyle( T button, boolean growAqua ) {
    // Windows and Aqua look-and-feels both get a white background.
    if( SwingUtils.isWindows() || SwingUtils.isAqua() ) {
      button.setBackground( Color.WHITE );
    }

    // On Aqua with growAqua, the button switches to the bevel type. Its preferred size grows by 4
    // pixels each way and is then pinned as minimum and maximum, so 80 by 24 becomes 84 by 28.
    if( SwingUtils.isAqua() && growAqua ) {
      button.putClientProperty( "JButton.buttonType", "bevel" );
      button.setMinimumSize( null );
      button.setMaximumSize( null );
      Dimension size = button.getPreferredSize();
      size.height += 4;
      size.width += 4;
      button.setPreferredSize( size );
      button.setMinimumSize( size );
      button.setMaximumSize( size );
    }

    return button;
  }

  /**
   * The icon comes from SystemUtil.iconForPlatform applied to BLANK_ICON, and the icon-text gap is
   * zero.
   */
  public static JButton withSmallIcon( JButton button ) {
    button.setIcon( SystemUtil.iconForPlatform( BLANK_ICON ) );
    button.setIconTextGap( 0 );
    return button;
  }
}
