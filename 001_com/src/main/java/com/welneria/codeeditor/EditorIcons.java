/*
 * Loads editor icons through the shared icon cache, resolving each name to a resource in the
 * images folder next to this class. A failed load is reported on standard error and returns null.
 */
package com.welneria.codeeditor;

import com.welneria.framework.gui.IconCache;

import java.net.URL;
import java.util.function.Function;

import javax.swing.Icon;

/** A class for accessing Editor Icons */
public class EditorIcons {

    private static final String IMAGES_DIR = "images";

    private static final Function<String, URL> IMAGE_RESOLVER = (name) -> EditorIcons.class.getResource(IMAGES_DIR + '/' + name);

    public static Icon loadIcon(String name) {
        Icon result = IconCache.getIcon(name, IMAGE_RESOLVER);
        if (result == null)
            System.err.println("Could not load editor icon " + name);
        return result;
    }

}
