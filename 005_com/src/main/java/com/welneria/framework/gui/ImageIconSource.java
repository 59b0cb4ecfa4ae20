package com.welneria.framework.gui;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Provides a means to render an icon onto the screen (Icon) or get it in raw
 * form (Image). The icon may be loaded or not.
 */
public interface ImageIconSource extends Icon {

    interface ImageUrlResolver {

        /**
         * Converts an image's file name to a URL, or returns null if there is none.
         */
        URL getImageUrl(String fileName);
    }

    /**
     * Gets the raw image.
     */
    Image getImage();

    URL getUrl();

    /**
     * Gets the name of this image.
     */
    String getName();

    /**
     * Gets the image icon.
     */
    ImageIcon getImageIcon();

    boolean isLoaded();

    /** Resolves the URL of the file name with the suffix inserted before its extension. */
    static URL urlWithSuffix(String name, String suffix, ImageUrlResolver resolver) {

        // Returns null when the name has no dot or the resolver finds no URL.
        String fileName = fileNameWithSuffix(name, suffix);
        if (fileName != null) {
            URL url = resolver.getImageUrl(fileName);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    static String fileNameWithSuffix(String name, String suffix) {

        // The suffix goes before the last dot. Example: "arrow.png" with "_big" gives
        // "arrow_big.png", and "a.b.png" gives "a.b_big.png". A name without a dot yields null.
        int i = name.toLowerCase().lastIndexOf('.');
        if (i > -1) {
            return name.substring(0, i) + suffix + name.substring(i);
        }
        return null;
    }

    static interface IconFactory {
        /**
         * Creates a new icon.
         */
        ImageIconSource createIcon();
    }
}
