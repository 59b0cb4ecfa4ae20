/*
 * Wraps an image URL and, on each paint, size, image or name query, chooses between a light
 * ScalableIcon and a dark variant by checking LafHelper.isDarkLaf() at that moment, so a
 * look-and-feel switch takes effect without rebuilding the icon. Both icons are built lazily and
 * then cached. The dark one is looked up once through the resolver with the "_dark" suffix, and
 * when none is found the light icon is used instead.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.LafHelper;
import com.formdev.flatlaf.FlatLaf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Represents an icon that uses a different icon for light or dark mode.
 */
public class AdaptiveIcon implements ImageIconSource, FlatLaf.DisabledIconProvider
{
  public static final String DARK_SUFFIX = "_dark";
  private URL url;
  private final String name;
  private final ImageUrlResolver variant;
  private ScalableIcon lightIcon;
  private ScalableIcon darkIcon;
  /**
   * Set once a dark lookup has been attempted, so a missing dark image is not searched for again;
   * it is only set while a dark look and feel is active, so light-mode queries never consume the
   * lookup.
   */
  private boolean darkResolved;


  public AdaptiveIcon(URL url, String name, ImageUrlResolver variant)
  {
    this.url = url;
    this.name = name;
    this.variant = variant;
  }

  /**
   * Returns null when the resolver finds no image of that name.
   */
  public static AdaptiveIcon createIcon(String name, ImageUrlResolver resolver)
  {
    URL url = resolver.getImageUrl(name);
    return url == null ? null : new AdaptiveIcon(url, name, resolver);
  }

  public Icon getDisabledIcon()
  {
    ScalableIcon icon = resolveIcon();
    // The disabled image is derived by the active look and feel from whichever variant is current;
    // no component is passed to it.
    return UIManager.getLookAndFeel().getDisabledIcon(null, icon);
  }
  public String getIconName()
  {
    return name;
  }

  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    // Paint the icon
    ScalableIcon icon = resolveIcon();
    icon.paintIcon(c, g, x, y);
  }

  private ScalableIcon resolveIcon()
  {
    ScalableIcon icon = null;
    if (LafHelper.isDarkLaf())
    {
      // Change the icon for dark mode.
      icon = getDarkIcon();
    }
    if (icon == null)
    {
      if (lightIcon == null)
        lightIcon = createIcon(url, getIconName());
      icon = lightIcon;
    }
    return icon;
  }

  protected ScalableIcon getDarkIcon()
  {
    if (darkIcon == null && !darkResolved && LafHelper.isDarkLaf())
    {
      darkResolved = true;
      URL url = ImageIconSource.urlWithSuffix(name, DARK_SUFFIX, variant);
      // The name must contain a '.', since the suffix goes before the last one: "save.png" becomes
      // "save_dark.png"; with no dot, index is -1 and substring throws.
      int index = name.lastIndexOf('.');
      String newName = name.substring(0, index) + DARK_SUFFIX + name.substring(index);
      if (url != null)
        darkIcon = createIcon(url, newName);
    }
    return darkIcon;
  }

  protected ScalableIcon createIcon(URL url, String baseName)
  {
    return new ScalableIcon(url, name);
  }

  @Override
  public boolean isLoaded()
  {
    return false;
  }

  @Override
  public int getIconWidth()
  {
    return resolveIcon().getIconWidth();
  }

  @Override
  public int getIconHeight()
  {
    return resolveIcon().getIconHeight();
  }

  @Override
  public Image getImage()
  {
    return resolveIcon().getImage();
  }

  @Override
  public URL getUrl()
  {
    return url;
  }

  @Override
  public String getName()
  {
    return resolveIcon().getName();
  }

  @Override
  public ImageIcon getImageIcon()
  {
    return resolveIcon();
  }

  protected ImageUrlResolver getVariant()
  {
    return variant;
  }
  
  
}
