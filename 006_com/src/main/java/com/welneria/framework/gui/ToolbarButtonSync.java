/*
 * Mirrors a ToolbarAction's properties onto one button. The constructor fixes which icon key to
 * follow, installs that icon, lets the action apply its icon and text, then refreshes once. After
 * that, propertyChange updates the icon, text layout or selection. It also reapplies enabled
 * state, visibility and tooltip for the properties that can change them.
 */
package com.welneria.framework.gui;

import com.welneria.framework.platform.SettingsHolder;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Responsible for keeping a button synchronized and configured for its action.
 */
class ToolbarButtonSync
    implements PropertyChangeListener {
  private static final String ENABLED_PROPERTY = "enabled";

  private AbstractButton button;
  private String iconProperty;
  final ToolbarAction action;

  ToolbarButtonSync( ToolbarAction toolbarAction, AbstractButton button, boolean resizable ) {
    this.action = toolbarAction;
    this.button = button;

    // The icon key is "largeIcon" only when the button is resizable and the size mode is not
    // SMALL; otherwise it is SMALL_ICON. The key is chosen once here and never re-evaluated.
    if( resizable && toolbarAction.getSizeMode() != SettingsHolder.SMALL ) {
      iconProperty = "largeIcon";
    }
    else {
      iconProperty = Action.SMALL_ICON;
    }

    button.setIcon( (Icon)toolbarAction.getValue( iconProperty ) );
    // With no explicit disabled icon, Swing derives the disabled image from the current icon, so
    // it follows icon changes.
    button.setDisabledIcon( null );
    toolbarAction.applyIcon( resizable, toolbarAction.getValue( "toolbarText" ), button );
    refreshButton();
  }

  /**
   * This method gets called when a bound property is changed.
   *
   * @param e A PropertyChangeEvent object describing the event source
   *          and the property that has changed.
   */
  public void propertyChange( PropertyChangeEvent e ) {
    String property = e.getPropertyName();

    // icon change.
    if( property.equals( iconProperty )) {
      // When the button's icon is a BadgedIcon, only its base icon is replaced, so any badge is
      // kept.
      Icon newValue = (Icon)action.getValue( iconProperty );

      if( button.getIcon() instanceof BadgedIcon ) {
        ((BadgedIcon)button.getIcon()).setBaseIcon( newValue );
      }
      else {
        button.setIcon( newValue );
      }
    }
    else if( property.equals( "toolbarText" )) {
      Object newValue = action.getValue( "toolbarText" );

      // The text icon is rebuilt only in LARGE_WITH_TEXT mode and only when the button shows a
      // BadgedIcon. Otherwise the text change only triggers relayout.
      if( newValue != null && action.getSizeMode() == SettingsHolder.LARGE_WITH_TEXT ) {
        if( button.getIcon() instanceof BadgedIcon ) {
          ((BadgedIcon)button.getIcon()).setBaseIcon( action.getTextIcon( newValue ));
        }
      }

      // this is unfortunate, but it works.
      button.invalidate();
      // Invalidating the button and validating its parent makes the container redo its layout for
      // the new text size.
      Container parent = button.getParent();

      if( parent != null ) {
        parent.validate();
      }
    }
    else if( property.equals( "selected" ) ) {
      // The event's new value is cast directly, so a "selected" event must carry a Boolean.
      button.setSelected( (Boolean)e.getNewValue() );
    }

    // "selected" and "toolbarText" changes do not refresh enabled state, visibility or tooltip.
    if( property.equals( ENABLED_PROPERTY )
        || property.equals( iconProperty )
        || property.equals( AbstractAction.NAME )
        || property.equals( Action.ACCELERATOR_KEY )
        || property.equals( "buttonVisible" )
        || property.equals( Action.SHORT_DESCRIPTION )) {
      refreshButton();
    }
  }

  private void refreshButton() {
    button.setEnabled( action.isEnabled() );
    Object buttonVisibleValue = action.getValue("buttonVisible");
    // A missing "buttonVisible" value means visible; any value other than Boolean.TRUE hides the
    // button.
    boolean buttonVisible = buttonVisibleValue == null || Boolean.TRUE.equals(buttonVisibleValue);

    // Actions that support sizing are hidden when disabled instead of being shown greyed out.
    if( action.supportsSize() && !action.isEnabled() ) {
      buttonVisible = false;
    }

    button.setVisible(buttonVisible);
    ToolbarAction.applyTooltip( button, action );
  }
}
