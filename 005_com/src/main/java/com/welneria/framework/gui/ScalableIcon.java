/*
 * Image icon from a resource URL that keeps its resource name for export and adapts to a dark look
 * and feel. paintIcon first checks whether dark mode has changed since the last paint and drops
 * the cached image if it has. It then builds or reuses the cached themed image and draws it. Under
 * dark mode the image is brightness-adjusted, unless the URL's file name contains "_dark".
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.LafHelper;
import com.welneria.framework.image.ExportUtils;
import com.welneria.framework.image.Exportable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.ImageIcon;

public class ScalableIcon extends ImageIcon implements Exportable, ImageIconSource
{
	private URL url;
	private String resourceName;
	private Image cachedImage;
	/**
	 * Dark-mode state seen at the last paint; when it changes, cachedImage is cleared so the
	 * themed image is rebuilt.
	 */
	private boolean darkMode;
	
	ScalableIcon(URL url, String resourceName)
	{
		super(url);
		setSource(url, resourceName);
	}
	ScalableIcon(URL url, String resourceName, Image image)
	{
		super(image);
		setSource(url, resourceName);
	}
	
	private void setSource(URL url, String resourceName)
	{
		this.url = url;
		this.resourceName = resourceName;
	}
	
	@Override
	public void exportTo(PrintWriter out, File file)
	{
		ExportUtils.exportResource(resourceName, file);
		ExportUtils.writeImageTag(out, resourceName, getIconWidth(), getIconHeight(), true);
	}
	
	@Override
	public URL getUrl()
	{
		return url;
	}
	@Override
	public String getName()
	{
		return resourceName;
	}

	@Override
	public ImageIcon getImageIcon()
	{
		return this;
	}
	
	@Override
	public boolean isLoaded()
	{
		return false;
	}

	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y)
	{
		refreshTheme();
		Image img = getThemedImage(c);
		drawImage(img, c, g, x, y);
	}
	
	protected void refreshTheme()
	{
		boolean darkMode = LafHelper.isDarkLaf();
		if (darkMode != this.darkMode)
		{
			this.darkMode = darkMode;
			clearCache();
		}
	}
	
	protected void clearCache()
	{
		cachedImage = null;
	}
	
	protected Image getThemedImage(Component c)
	{
		Image image = super.getImage();

		// Without a component, the plain image is returned and the cache is left untouched.
		if (c == null)
		{
			return image;
		}

		boolean darkMode = LafHelper.isDarkLaf();

		if (cachedImage == null)
		{
			// Files whose name contains _dark are used as-is; other images get the 0.8 adjustment
			// while dark mode is on. The result is cached until the next theme change.
			if (darkMode && ! url.getFile().contains("_dark"))
			{
				cachedImage = IconUtils.adjustBrightness(image, 0.8f, c);
			}
			else
			{
				cachedImage = image;
			}
		}
		return cachedImage;
	}
	
	private void drawImage(Image img, Component c, Graphics g, int x, int y)
	{
			ImageObserver imageObserver = getImageObserver();
			// A set image observer receives image update notifications; otherwise the component
			// does.
			if (imageObserver == null)
			{
			g.drawImage(img, x, y, c);
			}
			else
			{
				g.drawImage(img, x, y, imageObserver);
			}
	}
}
