package com.welneria.framework.listener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class finder that can find subclasses of a certain class as well as list the class names found in a resource package
 */
public class ClassFinder
{
    /**
     * Finds all non-inner classes contained in Package that match a given "parent" Class, or any other chained Classes.
     * Does not deep search - classes within classes will not be loaded.
     * If contextClass exists within the package, contextClass will also be loaded or processed
     *
     * @param contextClass A Class whose ClassLoader will be used to find a valid package
     * @param packageString The full path name of the package
     * @param matchClass The Class that will be used to filter all the classes and subclasses
     * @return A Collection of Classes, if any
     */
    public static <T> Collection<Class<T>> loadSubclasses(Class contextClass, String packageString,
                                                                 Class<T> matchClass) throws IOException {
        Collection<Class<T>> subclasses = new ArrayList<>();

        // Nested classes are already left out by listing; the match class itself is skipped so
        // only subclasses and implementations are returned.
        for (String className : listClassNames(contextClass, packageString)) {
            if (className.equals(matchClass.getName())) {
                continue;
            }
            try {
                // Classes are loaded, and thus may be initialized, through the context class
                // loader; names that fail to load are skipped silently.
                Class c = contextClass.getClassLoader().loadClass(className);
                if (matchClass.isAssignableFrom(c)) {
                    subclasses.add(c);
                }
            } catch (ClassNotFoundException ignored) {}
        }
        return subclasses;
    }

    public static Collection<String> listClassNames(Class contextClass, String packageName) throws IOException {
        List<String> l = new ArrayList<>();
        // Scans only the jar or directory that holds contextClass, not the whole classpath.
        ClassLocation resource = ClassLocation.forClass(contextClass);
        String resourcePath = packageName.replace('.', '/');
        if (resource.isJar()) {
            try (JarFile jarFile = new JarFile(resource.getLocation(), false)) {
                for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    String entryName = entry.getName();
                    // A prefix match also takes subpackages and sibling packages sharing the
                    // prefix, for example "a/b" matches "a/bc/X.class"; names with '$' are nested
                    // classes and are excluded.
                    if (!entry.isDirectory() && entryName.startsWith(resourcePath) && entryName.endsWith(".class")
                            && !entryName.contains("$")) {
                        // Strips ".class" (6 characters) and turns path separators into dots, for
                        // example "a/b/C.class" becomes "a.b.C".
                        entryName = entryName.substring(0, entryName.length() - 6)
                                .replace('\\', '.').replace('/', '.');
                        l.add(entryName);
                    }
                }
            }
        } else {
            // Unlike the jar branch, only the package directory itself is read, so subpackages are
            // not included.
            File dir = new File(resource.getLocation(), packageName.replace('.', File.separatorChar));
            // It is possible that there are no classes matching the package on a normal find
            if (dir.isDirectory()) {
                File[] fileList = dir.listFiles();
                if (fileList != null) {
                    for (File file : fileList) {
                        String fileName = file.getName();
                        if (fileName.endsWith(".class") && !fileName.contains("$")) {
                            l.add(packageName + "." + fileName.substring(0, fileName.length()-6));
                        }
                    }
                }
            }
        }

        return l;
    }

    /** Returns the URLs used by the classpath. */
    public static URL[] getClasspathUrls() {
        // Recent JVMs no longer use a URLClassLoader for the system loader, so java.class.path is
        // parsed instead.
        if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader) {
            return ((URLClassLoader)ClassLoader.getSystemClassLoader()).getURLs();
        } else {
            String[] fileNames = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] urls = new URL[fileNames.length];
            for (int i = 0; i < urls.length; i++) {
                try {
                    urls[i] = (new File(fileNames[i])).toURI().toURL();
                } catch (MalformedURLException e) {
                    // An entry that cannot become a URL is left null in the returned array.
                    e.printStackTrace();
                }
            }
            return urls;
        }
    }

    public static String joinName(String pkg, String simpleName) {
        // An empty package gives the bare simple name with no leading dot.
        return pkg + (pkg.length() > 0 ? "." : "") + simpleName;
    }

    private enum ClassNamePart {
        PACKAGE,
        NAME;
    }

    public static String getSimpleName(String fullClassName) {
        return extractPart(fullClassName, ClassNamePart.NAME);
    }

    public static String getPackageName(String fullClassName) {
        return extractPart(fullClassName, ClassNamePart.PACKAGE);
    }

    private static String extractPart(String fullClassName, ClassNamePart className) {
        int i = fullClassName.lastIndexOf('.');
        switch (className) {
            case PACKAGE:
                // A name without a dot is in the default package, giving "" for the package and
                // the whole string as the simple name.
                return i == -1 ? "" : fullClassName.substring(0, i);
            case NAME:
                return i == -1 ? fullClassName : fullClassName.substring(i + 1);
            default:
                throw new RuntimeException(className.toString());
        }
    }
}
