/*
 * Adds jars or directories to the class path at run time by calling URLClassLoader's protected
 * addURL on the thread context class loader through reflection. A static set of canonical files,
 * seeded from java.class.path when the class loads, lets later calls skip entries already present.
 * The loader and the reflective method are looked up on the first add and then reused. Each
 * successful add is also appended to java.class.path, so code that later reads that property sees
 * the new entry.
 */
package com.zendeno.attach;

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
  private static ClassLoader contextClassLoader;
  private static Method addUrlMethod;

  private static Set<File> classPathFiles = new HashSet<File>();

  static {
    String classPath = System.getProperty("java.class.path");
    if (classPath != null) {
      String[] entries = classPath.split(File.pathSeparator);
      for (String entry : entries) {
        if (entry.length() > 0) {
          try {
            // Canonical form makes "lib/a.jar" and "./lib/a.jar" equal in the set; entries whose
            // canonical path cannot be resolved are left out.
            File f = new File(entry).getCanonicalFile();
            classPathFiles.add(f);
          } catch (IOException ignored) {
          }
        }
      }
    }
  }

  public static void addToClassPath(File fileToAdd) {
    try {
      fileToAdd = fileToAdd.getCanonicalFile();
    } catch (IOException ignored) {
    }
    if (!classPathFiles.contains(fileToAdd)) {
      if (addUrlMethod == null) {
        contextClassLoader = Thread.currentThread().getContextClassLoader();
        addUrlMethod = getAddUrlMethod();
      }
      try {
        // With any other loader type nothing is added or recorded, so a later call for the same
        // file tries again.
        if (contextClassLoader instanceof URLClassLoader) {
          // add the file to the class loader and mirror it in java.class.path
          addUrlMethod.invoke(contextClassLoader, fileToAdd.toURI().toURL());
          String systemClassPath = System.getProperty("java.class.path");
          if (systemClassPath != null) {
            // A separator is added only when the property doesn't already end with one; e.g.
            // "a.jar:" plus /x/b.jar gives "a.jar:/x/b.jar" on Unix.
            System.setProperty("java.class.path", systemClassPath + (systemClassPath.endsWith(File.pathSeparator) ? "" : File.pathSeparator) + fileToAdd.getAbsolutePath());
          }
          classPathFiles.add(fileToAdd);
        }
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e);
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private static Method getAddUrlMethod() {
    try {
      Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
      addUrlMethod.setAccessible(true);
      return addUrlMethod;
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }
}
