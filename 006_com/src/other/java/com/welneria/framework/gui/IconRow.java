package com.welneria.framework.gui;

import com.welneria.framework.export.Exportable;
import com.welneria.framework.export.ReportWriter;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Used to place two or more icons together horizontally.
 */
public class IconRow
    implements Exportable, Icon {
  /**
   * Raw list; every element must be an Icon or painting fails with a cast exception.
   */
  private List icons;

  public IconRow() {
    icons = new ArrayList();
  }

  public IconRow( List icons ) {
    this.icons = icons;
  }

  /**
   * Sets the icons of the row.
   *
   * @param icons Collection of icon instances.
   */
  public void setIcons( List icons ) {
    this.icons = icons;
  }

  public List getIcons() {
    return icons;
  }

  /**
   * Paint the icon.
   *
   * @param c The component to which the icon is painted. This
   *          argument is often ignored, but might be used by
   *          implementations to get properties of the component.
   * @param g the graphics context
   * @param x the X coordinate of the icon's top-left corner
   * @param y the Y coordinate of the icon's top-left corner
   */
  public void paintIcon( Component c, Graphics g, int x, int y ) {
    int height = getIconHeight();

    // Icons sit side by side. Each is shifted up by how much shorter it is than the tallest one.
    // Example: rows 16 and 12 tall give the 12 px icon y - 4.
    for( Object icon1 : icons ) {
      Icon icon = (Icon)icon1;
      icon.paintIcon( c, g, x, y - (height - icon.getIconHeight()) );
      x += icon.getIconWidth();
    }
  }

  /**
   * Returns the icon's width.
   *
   * @return an int specifying the fixed width of the icon.
   */
  public int getIconWidth() {
    // Total width is the sum of the widths. It is 0 for an empty list, as is the height.
    int result = 0;

    for( Object icon1 : icons ) {
      Icon icon = (Icon)icon1;
      result += icon.getIconWidth();
    }

    return result;
  }

  /**
   * Returns the icon's height.
   *
   * @return an int specifying the fixed height of the icon.
   */
  public int getIconHeight() {
    int result = 0;

    for( Object icon1 : icons ) {
      Icon icon = (Icon)icon1;
      result = Math.max( result, icon.getIconHeight() );
    }

    return result;
  }

  /**
   * Export this element by writting it on the supplied PrintWriter
   * and copying any supporting files to directory specified.
   *
   * @param out PrintWriter to use for writing.
   * @param copyDirectory Directory to copy any related files to.
   */
  @Override
  public void export( PrintWriter out, File copyDirectory ) {
    // Now export our elements.
    for( Object icon1 : icons ) {
      Icon icon = (Icon)icon1;

      // Image icons are written as an img tag after copying the file; other Exportable icons
      // export themselves; anything else is skipped.
      if( icon instanceof UrlImageIcon ) {
        String imageName = ((UrlImageIcon)icon).getDescription();
        ReportWriter.copyImage( imageName, copyDirectory );
        ReportWriter.writeImageTag( out, imageName, icon.getIconWidth(), icon.getIconHeight(), false, "absmiddle" );
      }
      else if( icon instanceof Exportable ) {
        Exportable exportable = (Exportable)icon;
        exportable.export( out, copyDirectory );
      }
    }

    // A non-breaking space is always written after the row, even when it is empty.
    out.print( "&nbsp;" );
  }
}
