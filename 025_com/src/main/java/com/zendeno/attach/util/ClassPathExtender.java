/*
 * Adds a directory or jar to the running class path by reflectively calling the protected addURL
 * method of the context class loader, but only if that loader is a URLClassLoader; otherwise the
 * call does nothing. A static set of canonical files, seeded from java.class.path when the class
 * loads, stops an entry from being added twice. Each successful addition also appends the path to
 * the java.class.path system property.
 */
package com.zendeno.attach.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

public class ClassPathExtender {

    /**
     * Filled in on the first addToClassPath call and reused afterwards, so every later call
     * targets the loader of the thread that called first.
     */
    private static ClassLoader loader;
    private static Method addUrlMethod;

    /**
     * Canonical forms of entries known to be on the class path, used to skip duplicates such as
     * the same jar reached through a symlink or relative path.
     */
    private static Set<File> classPathFiles = new HashSet<File>();

    static {
        String classPath = System.getProperty("java.class.path");
        if (classPath != null) {
            for (String path : classPath.split(File.pathSeparator)) {
                if (path.length() > 0) {
                    try {
                        // Entries that cannot be made canonical are left out of the set, so adding
                        // them later is not treated as a duplicate.
                        classPathFiles.add(new File(path).getCanonicalFile());
                    } catch (IOException iae) {
                        // ignore
                    }
                }
            }
        }
    }

    public static void addToClassPath(File file) {
        try {
            // If canonicalization fails, the file as given is used for the duplicate check and the
            // URL.
            file = file.getCanonicalFile();
        } catch (IOException iae) {
            // ignore
        }

        if (classPathFiles.contains(file)) return;

        if (addUrlMethod == null) {
            loader = Thread.currentThread().getContextClassLoader();
            addUrlMethod = findAddUrlMethod();
        }
        try {
            if (loader instanceof URLClassLoader) {
                addUrlMethod.invoke(loader, file.toURI().toURL());
                String oldClassPath = System.getProperty("java.class.path");
                if (oldClassPath != null) {
                    // A separator is inserted only when the old value lacks a trailing one, e.g.
                    // "a.jar" becomes "a.jar:/x/b.jar" on Unix.
                    System.setProperty("java.class.path", oldClassPath + (oldClassPath.endsWith(File.pathSeparator) ? "" : File.pathSeparator) + file.getAbsolutePath());
                }
                // Recorded only after invoke succeeds, so a non-URLClassLoader or a failed call
                // leaves the file eligible for another attempt.
                classPathFiles.add(file);
            }
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private static Method findAddUrlMethod() {
        try {
            Method addUrlCandidate = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            // addURL is protected, so it can only be invoked from here after access checks are
            // turned off.
            addUrlCandidate.setAccessible(true);
            return addUrlCandidate;
        }
        catch (NoSuchMethodException nsme) {
            throw new RuntimeException(nsme);
        }
    }
}
