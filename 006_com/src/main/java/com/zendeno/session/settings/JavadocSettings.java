package com.zendeno.session.settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The javadoc locations known to the sessions. The launcher registers the API javadoc bundled with
 * the installation when that directory exists.
 */
public class JavadocSettings {

    private static final List<String> locations = new CopyOnWriteArrayList<>();

    private JavadocSettings() {
    }

    public static void register(String location) {
        if (location != null && !locations.contains(location)) {
            locations.add(location);
        }
    }
}
