package com.welneria.framework.gui;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

/**
 * Provides common icons used by the system.
 * 
 * <p>This class loads a set of common icons using {@link RetinaIcon} 
 * and exposes them as public static constants. It also provides 
 * utility methods for retrieving URLs to image resources.</p>
 */
public class CommonIcons {
    /**
     * Resolves names relative to this class's package, so "add_16.png" becomes the resource
     * "images/add_16.png" next to CommonIcons.
     */
    private static final ImageIconSource.ImageUrlResolver imageResolver = new ImageIconSource.ImageUrlResolver() {
        @Override
        public URL getImageUrl(String base) {
            return CommonIcons.class.getResource("images/" + base);
        }
    };
    /**
     * Keyed by file name. A failed load caches null, so the same missing file is not retried and
     * keeps returning null.
     */
    private static Map<String, Icon> iconCache = new HashMap<>();

    /**
     * One icon per name and size. The same FlatSVGIcon instance is shared by every caller asking
     * for that combination.
     */
    private static Map<SvgIconKey, FlatSVGIcon> svgIconCache = new HashMap<>();

    /**
     * Passes -1 for both dimensions, which is a distinct cache key from any explicit size.
     */
    public static FlatSVGIcon svgIcon(String svgName) {
    	return svgIcon(svgName, -1, -1);
    }
    
    public static FlatSVGIcon svgIcon(String svgName, int size) {
        return svgIcon(svgName, size, size);
    }

    /**
     * The name is appended to "com/welneria/framework/gui/svg/", so it may contain subfolders but must
     * not start with a slash. A null name fails in the key's equals or hash.
     */
    public static FlatSVGIcon svgIcon(String svgName, int width, int height) {
        SvgIconKey key = new SvgIconKey(svgName, width, height);
        return svgIconCache.computeIfAbsent(key, _key
                ->new FlatSVGIcon("com/welneria/framework/gui/svg/" + svgName, width, height));
    }
    
    /**
     * Cache key for SVG icons. Equality covers name, width and height, so the same file at 16x16
     * and 24x24 yields two entries.
     */
    private static class SvgIconKey {
        private String svgName;
        private int width;
        private int height;

        public SvgIconKey(String svgName, int width, int height) {
            this.svgName = svgName;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SvgIconKey key = (SvgIconKey) o;
            return width == key.width && height == key.height && svgName.equals(key.svgName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(svgName, width, height);
        }
    }

    /**
     * A common Add icon
     */
    public final static Icon addIcon = loadCommonIcon("add_16.png");

    /**
     * A common Remove icon
     */
    public final static Icon removeIcon = loadCommonIcon("remove_16.png");

    /**
     * A common up icon
     */
    public final static Icon upIcon = loadCommonIcon("up_16.png");

    /**
     * A common down icon
     */
    public final static Icon downIcon = loadCommonIcon("down_16.png");

    /**
     * A common edit icon
     */
    public final static Icon editIcon = loadCommonIcon("edit_16.png");

    /**
     * A common duplicate icon
     */
    public final static Icon duplicateIcon = loadCommonIcon("duplicate_16.png");

    /**
     * A large common edit icon
     */
    public final static Icon editLargeIcon = loadCommonIcon("edit_32.png");

    /**
     * A large common icon for editing a name
     */
    public final static Icon nameEditIcon = loadCommonIcon("name_edit_32.png");

    /**
     * A large key icon
     */
    public final static Icon keyIcon = loadCommonIcon("key_32.png");

    /**
     * Help icon
     */
    public final static Icon helpIcon = loadCommonIcon("help_16.png");

    /**
     * Help icon (disabled)
     */
    public final static Icon helpDisabledIcon = loadCommonIcon("help_disabled_16.png");

    /**
     * Smaller Help icon
     */
    public final static Icon helpSmallIcon = loadCommonIcon("help_14.png");

    /**
     * A common icon use for a Find icon
     */
    public final static Icon searchIcon = loadCommonIcon("search_16.png");

    /**
     * A standard open folder icon
     */
    public final static Icon folderOpenIcon = loadCommonIcon("folder_open_16.png");

    /**
     * A standard closed folder icon
     */
    public final static Icon folderClosedIcon = loadCommonIcon("folder_closed_16.png");

    /**
     * A standard document icon
     */
    public final static Icon documentIcon = loadCommonIcon("document_16.png");

    /**
     * A standard bullet icon
     */
    public final static Icon bulletIcon = loadCommonIcon("bullet_12.png");

    /**
     * A common hamburger icon
     */
    public final static Icon hamburgerIcon = loadCommonIcon("hamburger_24.png");

    /**
     * A checkbox icon
     */
    public final static Icon checkboxIcon = loadCommonIcon("checkbox_16.png");

    /**
     * A commone icon showing three dots (ellipsis)
     */
    public final static Icon ellipsisIcon = loadCommonIcon("ellipsis_9.png");

    /**
     * An icon showing a license seal
     */
    public final static Icon licenseIcon = loadCommonIcon("license_32.png");

    /**
     * Provides a 16x16 icon showing a plus sign (expand)
     */
    public final static Icon expandIcon = loadCommonIcon("expand_16.png");

    /**
     * Provides a 16x16 icon showing a minus sign (collapse)
     */
    public final static Icon collapseIcon = loadCommonIcon("collapse_16.png");

    /**
     * Returns the cached icon for the file if there is one, otherwise loads it through the images
     * folder resolver. On failure it writes a message to stderr and returns null, and callers must
     * allow for a null icon.
     */
    public static Icon loadCommonIcon(String fileName) {
        // Null from get means either never loaded or loaded and failed. A failed entry is reloaded
        // on the next call, because a stored null looks absent.
        Icon icon = iconCache.get(fileName);
        if (icon == null) {
            icon = RetinaIcon.createIcon(fileName, imageResolver);
            if (icon == null) {
                System.err.println("Could not load common icon " + fileName);
            }
            iconCache.put(fileName, icon);
        }
        return icon;
    }

    private static final String IMAGES_FOLDER = "images";

    /**
     * Returns a URL to a common image
     */
    public static URL findImageUrl(String fileName) {
        return imageResolver.getImageUrl(fileName);
    }
}
