/*
 * Loads editor icons through IconLoader2 with a resolver that looks each name up as a resource in
 * the images directory of this class's package. Names that fail to load are reported on standard
 * error and return null.
 */
package com.welneria.bundles;

import com.welneria.framework.gui.IconLoader2;

import java.net.URL;

import javax.swing.Icon;

public class EditorIcons {
    private static final String IMAGE_DIR = "images";
    
    private static final IconLoader2.ResourceResolver RESOURCE_RESOLVER = new IconLoader2.ResourceResolver() {
        public URL getImageUrl(String path) {
            return EditorIcons.class.getResource(IMAGE_DIR + "/" + path);
        }
    };
    
    public static Icon loadIcon(String name) {
        Icon icon = IconLoader2.load(name, RESOURCE_RESOLVER);
        if (icon == null) System.err.println("Could not load editor icon "+name);
        return icon;
    }
}
