package com.welneria.framework.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.Icon;

/**
 * Icons loaded once per resource, from the place a resolver finds for their name.
 */
public class IconCache {
    private static final Map<URL, Icon> icons = new HashMap<>();

    /**
     * The icon of the named image, or null if the resolver finds no such resource.
     */
    public static synchronized Icon getIcon(String name, Function<String, URL> resolver) {
        URL url = resolver.apply(name);
        if (url == null) {
            return null;
        }
        return icons.computeIfAbsent(url, u -> new UrlImageIcon(u, name));
    }

    private IconCache() {
    }
}
