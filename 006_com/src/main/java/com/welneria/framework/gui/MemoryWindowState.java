/*
 * Keeps window geometry and the maximized flag in plain fields for the life of this object only.
 * Every getter ignores its default argument and returns the stored field. Until a setter runs,
 * that value is 0 or false. flush does nothing because nothing is written anywhere.
 */
package com.welneria.framework.gui;

class MemoryWindowState
    implements WindowState {
  private int x;
  private int y;
  private int width;
  private int height;
  private int offsetX;
  private int offsetY;
  private boolean maximized;

  @Override
  public int getX( int defaultX ) {
    // The default is not consulted: getX(100) returns 0 before any setX call.
    return x;
  }

  @Override
  public void setX( int x ) {
    this.x = x;
  }

  @Override
  public int getY( int defaultY ) {
    return y;
  }

  @Override
  public void setY( int y ) {
    this.y = y;
  }

  @Override
  public int getWidth( int defaultWidth ) {
    return width;
  }

  @Override
  public void setWidth( int width ) {
    this.width = width;
  }

  @Override
  public int getHeight( int defaultHeight ) {
    return height;
  }

  @Override
  public void setHeight( int height ) {
    this.height = height;
  }

  @Override
  public int getOffsetX( int defaultOffset ) {
    return offsetX;
  }

  @Override
  public void setOffsetX( int offsetX ) {
    this.offsetX = offsetX;
  }

  @Override
  public int getOffsetY( int defaultOffset ) {
    return offsetY;
  }

  @Override
  public void setOffsetY( int offsetY ) {
    this.offsetY = offsetY;
  }

  @Override
  public boolean isMaximized( boolean defaultValue ) {
    return maximized;
  }

  @Override
  public void setMaximized( boolean maximized ) {
    this.maximized = maximized;
  }

  @Override
  public void flush() {
  }
}
