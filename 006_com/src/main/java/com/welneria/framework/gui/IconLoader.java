/*
 * Holds two separate icon loaders. The static side loads bitmap icons from an images folder next
 * to this class into a shared cache keyed by file name, exposes common icons as constants, and
 * sizes toolbar buttons. An instance instead builds ThemedSvgIcon objects under its own base path
 * and caches them by name, width and height. Its small, medium and large helpers return the themed
 * form of a square icon. Neither cache is synchronized.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

import com.welneria.framework.platform.SystemUtil;

public class IconLoader
{
    /**
     * This field is declared before the icon constants because static initializers run in textual
     * order, and the constants call getIcon, which needs this map to exist.
     */
    private static Map iconCache = new HashMap();
    
    public static final Icon addIcon         = getIcon("add_16.png");
    public static final Icon removeIcon      = getIcon("remove_16.png");
    public static final Icon upIcon          = getIcon("up_16.png");
    public static final Icon downIcon        = getIcon("down_16.png");
    public static final Icon editIcon16          = getIcon("edit_16.png");
    public static final Icon editIcon32          = getIcon("edit_32.png");
    public static final Icon helpIcon16      = getIcon("help_16.png");
    public static final Icon helpDisabledIcon16 = getIcon("help_disabled_16.png");
    public static final Icon helpIcon14      = getIcon("help_14.png");
    public static final Icon searchIcon16      = getIcon("search_16.png");
    public static final Icon folderOpenIcon16 = getIcon("folder_open_16.png");
    public static final Icon folderClosedIcon16 = getIcon("folder_closed_16.png");
    public static final Icon bulletIcon12    = getIcon("bullet_12.png");
    public static final Icon duplicateIcon   = getIcon("duplicate_16.png");
    public static final Icon insertIcon      = getIcon("insert_16.png");
    public static final Icon NODE_ICON       = getIcon("node_16.png");
    public static final Icon NODE_SELECTED_ICON = getIcon("node_selected_16.png");
    public static final Icon PROMPT_ICON     = getIcon("prompt_32.png");
    
    private static final String imageDirectory = "images";
    private static final Dimension buttonSize = new Dimension(28, 28);
    
    /**
     * Pinning the minimum, preferred and maximum sizes to 28x28 keeps layouts from resizing the
     * button. The text is removed, so the icon and tooltip carry the meaning.
     */
    public static void styleToolbarButton(AbstractButton button)
    {
        button.setText(null);
        button.setMinimumSize(buttonSize);
        button.setPreferredSize(buttonSize);
        button.setMaximumSize(buttonSize);
        
        if(SystemUtil.isMacOs())
        {
            button.putClientProperty("JButton.buttonType", "toolbar");
        }
        
        Action action = button.getAction();
        if(action != null)
        {
            ToolbarAction.setTooltip(button, action);
        }
    }
    
    /**
     * The path is resolved relative to this package, so "add_16.png" becomes
     * com/welneria/framework/gui/images/add_16.png. A missing resource gives a null URL, which is
     * passed on and cached like any other.
     */
    public static Icon getIcon(String filename)
    {
        // Repeated calls with the same name return the same instance; for example, addIcon and a
        // later getIcon("add_16.png") are the same object.
        UrlImageIcon icon = (UrlImageIcon) iconCache.get(filename);
        if (icon == null)
        {
            URL imgURL = IconLoader.class.getResource(imageDirectory + '/' + filename);
            icon = new UrlImageIcon(imgURL, filename);
            iconCache.put(filename, icon);
        }
        
        return icon;
    }
    
    public static Icon loadIcon(String filename)
    {
        return getIcon(filename);
    }

    public static URL getImageUrl(String filename)
    {
        URL imgURL = IconLoader.class.getResource(imageDirectory + '/' + filename);
        return imgURL;
    }

    public static final int SMALL_ICON_SIZE = 18;
    public static final int MEDIUM_ICON_SIZE = 28;

    /**
     * SVG icons of an instance are loaded relative to basePath and cached per name and size; the
     * map is not synchronized.
     */
    private String basePath;
    private Map<CacheKey, ThemedSvgIcon> cache = new HashMap<>();

    public IconLoader(String basePath)
    {
        this.basePath = basePath;
    }

    public URL resourceUrl(String name)
    {
        // Unlike getIcon, the name is resolved from the classpath root. basePath is concatenated
        // directly, so it needs its own trailing separator, as in "icons/" + "a.svg".
        return IconLoader.class.getResource("/" + basePath + name);
    }

    public ThemedSvgIcon loadOriginal(String name)
    {
        // Passes -1 for both width and height, which is cached under its own key, separate from
        // any sized variant.
        return loadSized(name, -1, -1);
    }

    public ThemedSvgIcon loadSquare(String name, int size)
    {
        return loadSized(name, size, size);
    }

    public ThemedSvgIcon loadSized(String name, int width, int height)
    {
        // computeIfAbsent builds an icon only on the first request for a given name and size.
        // Because the key includes both dimensions, loadSquare("x", 18) and loadSized("x", 18, 36)
        // are cached separately.
        return cache.computeIfAbsent(new CacheKey(name, width, height), key -> new ThemedSvgIcon(basePath + name, width, height));
    }

    public ActionIcon loadIconSet(String name)
    {
        // Pairs the 18-pixel and 28-pixel themed icons of the same name.
        return new ActionIcon(loadSmall(name), loadMedium(name));
    }

    public ThemedSvgIcon loadSmall(String name)
    {
        return loadIcon(name, SMALL_ICON_SIZE);
    }

    public ThemedSvgIcon loadMedium(String name)
    {
        return loadIcon(name, MEDIUM_ICON_SIZE);
    }

    public ThemedSvgIcon loadLarge(String name)
    {
        return loadIcon(name, 36);
    }

    public ThemedSvgIcon loadIcon(String name, int baseSize)
    {
        // Returns the result of getThemedIcon on the cached square icon, not the cached object
        // itself.
        return loadSquare(name, baseSize).getThemedIcon();
    }

    /**
     * Value key for the instance cache. equals and hashCode both cover name, width and height, so
     * equal requests reach the same entry.
     */
    private static class CacheKey
    {
        private String name;
        private int width;
        private int height;

        public CacheKey(String name, int width, int height)
        {
            this.name = name;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            return width == cacheKey.width && height == cacheKey.height && name.equals(cacheKey.name);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(name, width, height);
        }
    }
}
