package com.welneria.framework.gui;

import com.welneria.framework.image.ExportUtils;
import com.welneria.framework.image.Exportable;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

/**
 * Support for {@link Icon} list, both for painting and for dimension purposes.
 *
 */
public class CompositeIcon implements Exportable, Icon
{
  /**
   * The wrapped list of icons to paint.
   */
  private List<Icon> icons;

  
  /**
   * Create a composite icon with an empty icon list.
   */
  public CompositeIcon()
  {
    // Mutable list, unlike the fixed-size list from the varargs constructor.
    icons = new ArrayList<Icon>();
  }
  
  /**
   * Create a composite icon with the passed icon list.
   */
  public CompositeIcon(Icon... icons)
  {
    // Arrays.asList gives a fixed-size list backed by the array, so the icon list cannot grow or
    // shrink later.
    this(Arrays.asList(icons));
  }

  /**
   * Create a composite icon with the passed icon list.
   */
  public CompositeIcon(List<Icon> icons)
  {
    setIcons(icons);
  }
  
  /**
   * Set the wrapped icons.
   */
  public void setIcons(List<Icon> icons)
  {
    // The list is kept by reference; later changes by the caller show up in painting and sizes.
    this.icons = icons;
  }
  
  /**
   * @return The wrapped list of icons.
   */
  public List<Icon> getIcons()
  {
    return icons;
  }

  /* (non-Javadoc)
   * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
   */
  @Override
  public void paintIcon(Component component, Graphics g, int x, int y)
  {
    int height = getIconHeight();
    for (Icon icon : icons)
    {
      // Paint, centered against other icons, and move ahead
      icon.paintIcon(component, g, x, y + (height - icon.getIconHeight())/2);
      // Icons are laid out left to right with no gap between them.
      x += icon.getIconWidth();
    }
  }

  /* (non-Javadoc)
   * @see javax.swing.Icon#getIconWidth()
   */
  @Override
  public int getIconWidth()
  {
    // Add the width of all icons
    int width = 0;
    for (Icon icon : icons)
    {
      width += icon.getIconWidth();
    }

    return width;
  }

  /* (non-Javadoc)
   * @see javax.swing.Icon#getIconHeight()
   */
  @Override
  public int getIconHeight()
  {
    // Get the largest height of all icons
    int height = 0;
    for (Icon icon : icons)
    {
      height = Math.max(height, icon.getIconHeight());
    }
    
    return height;
  }

  /**
   * Return if this composite icon has anything to paint.
   * @return {@code true} if there are no icons.
   */
  public boolean isEmpty()
  {
    return icons.isEmpty();
  }

  
  //
  // Exportable implementation
  //
  
  /* (non-Javadoc)
   * @see com.welneria.framework.image.Exportable#writeTo(java.io.PrintWriter, java.io.File)
   */
  @Override
  public void exportTo(PrintWriter html, File baseDirectory)
  {
    // Icons that are neither image sources nor exportable produce no output.
    for (Icon icon : icons)
    {
      if (icon instanceof ImageIconSource)
      {
        String iconName = ((ImageIconSource)icon).getName();
        
        ExportUtils.exportResource(iconName, baseDirectory);
        
        // Write an HTML image tag
        ExportUtils.writeImageTag(html, iconName, icon.getIconWidth(), icon.getIconHeight(), false);
      }
      else if (icon instanceof Exportable)
      {
        ((Exportable)icon).exportTo(html, baseDirectory);
      }
    }
    
    // Keep some space between icon lists
    html.print("&nbsp;");
  }  
}
