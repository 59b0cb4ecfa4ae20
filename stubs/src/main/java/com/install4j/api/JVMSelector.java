// Stand-in for the installer runtime's com.install4j.api.JVMSelector (not the real product): only the members this project calls.
package com.install4j.api;

import com.install4j.runtime.installer.platform.JVMLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class JVMSelector {

    private static volatile String preferredJVM;

    private JVMSelector() {
    }

    /**
     * Looks for Java installations in the usual places: the running JVM, JAVA_HOME, the java
     * found on the PATH and the standard installation folders of the platform.
     */
    public static JVMLocation[] getJVMLocations() {
        Set<File> candidates = new LinkedHashSet<>();
        candidates.add(new File(System.getProperty("java.home")));
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isEmpty()) {
            candidates.add(new File(javaHome));
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String entry : path.split(File.pathSeparator)) {
                File java = new File(entry, Util.isWindows() ? "java.exe" : "java");
                if (!entry.isEmpty() && java.isFile()) {
                    // follow links such as /usr/bin/java to the installation they point into
                    File bin = canonical(java).getParentFile();
                    if (bin != null && bin.getParentFile() != null) {
                        candidates.add(bin.getParentFile());
                    }
                }
            }
        }
        if (Util.isWindows()) {
            for (String variable : new String[] {"ProgramFiles", "ProgramFiles(x86)", "ProgramW6432"}) {
                String dir = System.getenv(variable);
                if (dir != null) {
                    for (String vendorDir : new String[] {"Java", "Eclipse Adoptium", "Zulu", "Amazon Corretto", "Microsoft"}) {
                        addChildren(candidates, new File(dir, vendorDir), null);
                    }
                }
            }
        } else if (Util.isMacOS()) {
            addChildren(candidates, new File("/Library/Java/JavaVirtualMachines"), "Contents/Home");
            addChildren(candidates, new File(System.getProperty("user.home"), "Library/Java/JavaVirtualMachines"), "Contents/Home");
        } else {
            addChildren(candidates, new File("/usr/lib/jvm"), null);
            addChildren(candidates, new File("/usr/java"), null);
            addChildren(candidates, new File("/opt/java"), null);
        }
        List<JVMLocation> locations = new ArrayList<>();
        Set<File> seen = new LinkedHashSet<>();
        for (File candidate : candidates) {
            File canonical = canonical(candidate);
            if (seen.add(canonical) && JVMLocator.getJVMLocation(canonical) != null) {
                locations.add(new JVMLocation(canonical.getPath()));
            }
        }
        return locations.toArray(new JVMLocation[0]);
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    private static void addChildren(Set<File> candidates, File parent, String subPath) {
        File[] children = parent.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                candidates.add(subPath == null ? child : new File(child, subPath));
            }
        }
    }

    /**
     * Remembers the Java home that launchers should prefer. With no installation context there is
     * no launcher configuration to write it to, so it is kept for this process only.
     */
    public static void setPreferredJVM(String javaHome) {
        preferredJVM = javaHome;
    }

    public static class JVMLocation {
        private final String javaHome;

        public JVMLocation(String javaHome) {
            this.javaHome = javaHome;
        }

        public String getJavaHome() {
            return javaHome;
        }

        @Override
        public String toString() {
            return javaHome;
        }
    }
}
