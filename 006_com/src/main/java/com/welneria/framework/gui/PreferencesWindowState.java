/*
 * Stores window geometry and the maximized flag in a java.util.prefs node, using the keys x, y,
 * width, height, offsetx, offsety and maximized. Each getter returns the caller's default when the
 * key is absent or unreadable. Setters write to the node, and flush pushes pending changes to the
 * backing store.
 */
package com.welneria.framework.gui;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

class PreferencesWindowState
    implements WindowState {
  private Preferences preferences;

  PreferencesWindowState( Preferences preferences ) {
    this.preferences = preferences;
  }

  @Override
  public int getX( int defaultX ) {
    // Preferences.getInt returns defaultX when "x" is missing or does not parse as an int; the
    // other getters behave the same way.
    return preferences.getInt( "x", defaultX );
  }

  @Override
  public void setX( int x ) {
    preferences.putInt( "x", x );
  }

  @Override
  public int getY( int defaultY ) {
    return preferences.getInt( "y", defaultY );
  }

  @Override
  public void setY( int y ) {
    preferences.putInt( "y", y );
  }

  @Override
  public int getWidth( int defaultWidth ) {
    return preferences.getInt( "width", defaultWidth );
  }

  @Override
  public void setWidth( int width ) {
    preferences.putInt( "width", width );
  }

  @Override
  public int getHeight( int defaultHeight ) {
    return preferences.getInt( "height", defaultHeight );
  }

  @Override
  public void setHeight( int height ) {
    preferences.putInt( "height", height );
  }

  @Override
  public int getOffsetX( int defaultOffset ) {
    return preferences.getInt( "offsetx", defaultOffset );
  }

  @Override
  public void setOffsetX( int offset ) {
    preferences.putInt( "offsetx", offset );
  }

  @Override
  public int getOffsetY( int defaultOffset ) {
    return preferences.getInt( "offsety", defaultOffset );
  }

  @Override
  public void setOffsetY( int offset ) {
    preferences.putInt( "offsety", offset );
  }

  @Override
  public boolean isMaximized( boolean defaultValue ) {
    return preferences.getBoolean( "maximized", defaultValue );
  }

  @Override
  public void setMaximized( boolean maximized ) {
    preferences.putBoolean( "maximized", maximized );
  }

  @Override
  public void flush() {
    // A BackingStoreException from flush is swallowed, so callers get no signal that the values
    // may not have been saved.
    try {
      preferences.flush();
    }
    catch( BackingStoreException e ) {
      // give up.
    }
  }
}
