/*
 * Loads an image icon through an ImageLocator, preferring a "_dark" variant of the file while the
 * Darcula look and feel is active and an "@2x" variant when the locator finds one. When the "@2x"
 * variant exists, load builds a PlaceholderIcon from it and passes in the standard icon. While
 * painting under Darcula, an image whose URL lacks the dark suffix is dimmed once and cached for
 * later paints. The icon can also write itself into an HTML export.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.ImageIcon;

import com.welneria.framework.export.ExportableComponent;
import com.welneria.framework.export.HtmlExport;

/**
 * tries to load an icon, and checks for a high-resolution icon as well.
 */
public class ThemedIcon extends ImageIcon implements ExportableComponent {
    public interface ImageLocator {
        public URL getImageUrl(String name);
    }
    
    public static final String DARK_SUFFIX = "_dark";
    
    public static ThemedIcon load(String imagePath, ImageLocator locator) {
        URL url = locator.getImageUrl(imagePath);
        
        if (url != null) {
            ThemedIcon ti = new ThemedIcon(resolveDarkUrl(url, imagePath, locator), imagePath);
    
            // check for a high def icon.
            int extPos = imagePath.toLowerCase().lastIndexOf('.');
            if (extPos > -1) {
                String base = imagePath.substring(0, extPos);
                String ext = imagePath.substring(extPos);
        
                String hdPath = base + "@2x" + ext;
        
                // is the image supported?
                URL hdUrl = locator.getImageUrl(hdPath);
                if (hdUrl != null) {
                    ThemedIcon hdIcon = new PlaceholderIcon(resolveDarkUrl(hdUrl, hdPath, locator), imagePath, ti);
                    return hdIcon;
                }
            }
    
            return ti;
        }
        
        // Null whenever the base image is not found, even if a dark or "@2x" variant would exist.
        return null;
    }
    
    /**
     * Returns the given URL unless Darcula is active and the locator finds the suffixed name, e.g.
     * "save.png" becomes "save_dark.png".
     */
    private static URL resolveDarkUrl(URL url, String path, ImageLocator locator) {
        if (GuiUtils.isDarculaLaf()) {
            int extPos = path.toLowerCase().lastIndexOf('.');
            if (extPos > -1) {
                String base = path.substring(0, extPos);
                String ext = path.substring(extPos);
            
                String darkPath = base + DARK_SUFFIX + ext;
                URL darkUrl = locator.getImageUrl(darkPath);
                
                if (darkUrl != null) {
                    return darkUrl;
                }
            }
        }
        
        return url;
    }
    
    private URL url;
    private String path;
    private Image cachedImage;

    ThemedIcon(URL url, String path) {
        super(url);
        setSource(url, path);
    }

    ThemedIcon(URL url, String path, Image secondaryImage) {
        super(secondaryImage);
        setSource(url, path);
    }
    
    private void setSource(URL url2, String path2) {
        this.url = url2;
        this.path = path2;
    }

    @Override
    public void saveTo(PrintWriter pw, File htmlOutputDir) {
        // Copies and references the image by its stored path, not by the resolved URL, sized to
        // the icon's width and height.
        HtmlExport.copyImage(path, htmlOutputDir);
    
        HtmlExport.writeImage(pw, path, getIconWidth(), getIconHeight(), true);
    }
    
    public URL getUrl() {
        return url;
    }
    
    public String getPath() {
        return path;
    }

    @Override
    public synchronized void paintIcon(Component component, Graphics g, int x, int y) {
        Image image = getPaintImage(component);
        
        drawImage(image, component, g, x, y);
    }
    
    /**
     * With no component, the unmodified image is returned and nothing is cached; otherwise the
     * first call sets cachedImage and every later call reuses it.
     */
    protected Image getPaintImage(Component component) {
        Image image = super.getImage();
        
        if (component == null) {
            return image;
        }
        
        if (cachedImage == null) {
            // Images loaded from a file containing "_dark" are used unchanged; all others get
            // brightness factor 0.8.
            if (GuiUtils.isDarculaLaf() && !url.getFile().contains(DARK_SUFFIX)) {
                cachedImage = ImageIcons.scaleBrightness(image, 0.8f, component);
            } else {
                cachedImage = image;
            }
        }
    
        return cachedImage;
    }
    
    private void drawImage(Image image, Component component, Graphics g, int x, int y) {
        // An observer set on the icon receives image updates in place of the component.
        ImageObserver observer = getImageObserver();
        if (observer == null) {
            g.drawImage(image, x, y, component);
        } else {
            g.drawImage(image, x, y, observer);
        }
    }
    
}
