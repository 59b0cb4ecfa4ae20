/*
 * An icon that picks a light image or an optional dark variant according to ThemeManager.isDark2,
 * loading each one lazily. Every paint, size, image and description call goes through getIcon, so
 * the result follows the theme at the moment of the call. The dark variant is looked up by the
 * resource name with "_dark" inserted before the extension, and the light icon is used when none
 * exists. The disabled icon is derived by the current look and feel from whichever icon is active.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.ThemeManager;
import com.formdev.flatlaf.FlatLaf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class ThemedIcon implements IconSource, FlatLaf.DisabledIconProvider {
    public static final String DARK_SUFFIX = "_dark";

    private URL url;
    private final String name;
    private final ResourceIcon.ImageUrlResolver loader;
    private LoadedIcon lightIcon;
    private LoadedIcon darkIcon;
    /**
     * Records that the dark lookup has already run, so a missing dark resource is searched for
     * only once.
     */
    private boolean darkLoaded;

    public ThemedIcon(URL url, String name, ResourceIcon.ImageUrlResolver loader) {
        this.url = url;
        this.name = name;
        this.loader = loader;
    }

    @Override
    public Icon getDisabledIcon() {
        return UIManager.getLookAndFeel().getDisabledIcon(null, getIcon());
    }

    public String getName() {
        return name;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        getIcon().paintIcon(c, g, x, y);
    }

    private LoadedIcon getIcon() {
        // Under a dark theme with no dark resource, this falls through to the light icon.
        if (ThemeManager.isDark2()) {
            final LoadedIcon darkIcon = getDarkIcon();
            if (darkIcon != null) {
                return darkIcon;
            }
        }
        if (lightIcon == null) {
            lightIcon = createIcon(url, getName());
        }
        return lightIcon;
    }

    protected LoadedIcon getDarkIcon() {
        // The lookup is attempted only while a dark theme is active, and at most once.
        if (darkIcon == null && !darkLoaded && ThemeManager.isDark2()) {
            darkLoaded = true;
            URL darkUrl = IconSource.urlWithSuffix(name, DARK_SUFFIX, loader);
            int lastDot = name.lastIndexOf('.');
            // For example, "save.png" becomes "save_dark.png". The name must contain a dot, or
            // substring throws.
            String darkName = name.substring(0, lastDot) + DARK_SUFFIX + name.substring(lastDot);
            if (darkUrl != null) {
                darkIcon = createIcon(darkUrl, darkName);
            }
        }
        return darkIcon;
    }

    protected LoadedIcon createIcon(URL url, String darkName) {
        return new LoadedIcon(url, name);
    }

    @Override
    public int getIconWidth() {
        return getIcon().getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return getIcon().getIconHeight();
    }

    @Override
    public Image getImage() {
        return getIcon().getImage();
    }

    @Override
    public URL getUrl() {
        // Always the URL given for the light image, whichever theme is active.
        return url;
    }

    @Override
    public String getIconDescription() {
        return getIcon().getIconDescription();
    }

    @Override
    public ImageIcon getImageIcon() {
        return getIcon();
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

    protected ResourceIcon.ImageUrlResolver getLoader() {
        return loader;
    }
}
