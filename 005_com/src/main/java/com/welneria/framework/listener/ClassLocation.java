package com.welneria.framework.listener;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Where a class was loaded from: a jar file, or the root directory of a class folder.
 */
public class ClassLocation {
    private final File location;
    private final boolean jar;

    private ClassLocation(File location, boolean jar) {
        this.location = location;
        this.jar = jar;
    }

    /**
     * Finds the jar or class folder of the class from the URL of its class file, for example
     * jar:file:/opt/app/lib/app.jar!/a/b/C.class gives the jar /opt/app/lib/app.jar and
     * file:/work/classes/a/b/C.class gives the folder /work/classes.
     *
     * @throws IllegalArgumentException if the class file is not in a local jar or folder
     */
    public static ClassLocation forClass(Class<?> c) {
        String classFile = c.getName().replace('.', '/') + ".class";
        URL url = c.getClassLoader() != null ? c.getClassLoader().getResource(classFile)
                : ClassLoader.getSystemResource(classFile);
        if (url == null)
            throw new IllegalArgumentException("class file of " + c.getName() + " not found");
        try {
            String protocol = url.getProtocol();
            if (protocol.equals("jar")) {
                String path = url.getPath();
                String jarUrl = path.substring(0, path.indexOf("!/"));
                return new ClassLocation(new File(new URI(jarUrl)), true);
            }
            if (protocol.equals("file")) {
                File file = new File(url.toURI());
                // Goes up one directory per package level and once more for the file itself.
                File root = file.getParentFile();
                for (int i = classFile.indexOf('/'); i >= 0; i = classFile.indexOf('/', i + 1))
                    root = root.getParentFile();
                return new ClassLocation(root, false);
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("bad class file URL " + url, e);
        }
        throw new IllegalArgumentException("class " + c.getName() + " was loaded from " + url);
    }

    public boolean isJar() {
        return jar;
    }

    /** The jar file, or the root folder of the classes. */
    public File getLocation() {
        return location;
    }
}
