// Stand-in for the installer runtime's com.install4j.runtime.installer.platform.win32.WinJVMLocator (not the real product): only the members this project calls.
package com.install4j.runtime.installer.platform.win32;

import com.install4j.api.JVMSelector;
import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.JVMLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Java installations that are registered in the Windows registry (JavaSoft keys).
 */
public class WinJVMLocator {

    private static final String[] JAVASOFT_KEYS = {
            "SOFTWARE\\JavaSoft\\Java Runtime Environment",
            "SOFTWARE\\JavaSoft\\Java Development Kit",
            "SOFTWARE\\JavaSoft\\JRE",
            "SOFTWARE\\JavaSoft\\JDK",
            "SOFTWARE\\WOW6432Node\\JavaSoft\\Java Runtime Environment",
            "SOFTWARE\\WOW6432Node\\JavaSoft\\Java Development Kit",
    };

    private WinJVMLocator() {
    }

    /**
     * @param includeCurrentUser whether the current user's registry is searched besides the
     *                           machine-wide one
     */
    public static Collection<JVMSelector.JVMLocation> getJVMLocations(boolean includeCurrentUser) {
        List<JVMSelector.JVMLocation> locations = new ArrayList<>();
        if (!Util.isWindows()) {
            return locations;
        }
        Set<String> homes = new LinkedHashSet<>();
        int[] roots = includeCurrentUser ? new int[] {3, 2} : new int[] {3};
        for (int root : roots) {
            for (String key : JAVASOFT_KEYS) {
                String[] versions = Registry.enumSubKeys(root, key, 0);
                if (versions == null) {
                    continue;
                }
                for (String version : versions) {
                    Object home = Registry.getValue(root, key + "\\" + version, "JavaHome", 0);
                    if (home instanceof String path && !path.isEmpty()) {
                        homes.add(path);
                    }
                }
            }
        }
        for (String home : homes) {
            if (JVMLocator.getJVMLocation(new File(home)) != null) {
                locations.add(new JVMSelector.JVMLocation(home));
            }
        }
        return locations;
    }
}
