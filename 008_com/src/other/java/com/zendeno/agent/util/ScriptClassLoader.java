/*
 * Defines classes whose names start with classPrefix, taking their bytes either from .class files
 * under a directory or from a map of class name to bytes. All other names go to the parent
 * ClassLoader's findClass. useDirectory or useClassMap must be called before any lookup, since
 * findClass needs classPrefix. Bytes read from files are kept in the shared ClassLoadRegistry,
 * keyed by File.
 */
package com.zendeno.agent.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

/**
 * A class loader that finds its classes either in a directory or in a map of class bytes.
 */
class ScriptClassLoader extends ClassLoader {
    private File classDir;
    private String packagePrefix;
    private String classPrefix;
    private Map classBytes;

    /**
     * Shared byte cache, so loaders that read the same file reuse its bytes.
     */
    private ClassLoadRegistry cache;

    ScriptClassLoader(ClassLoader parent, ClassLoadRegistry cache) {
        super(parent);
        this.cache = cache;
    }

    /**
     * Each setter clears the other mode's source, so only one source is active at a time.
     */
    void useDirectory(File classDir, String packagePrefix, String classPrefix) {
        this.classDir = classDir;
        this.packagePrefix = packagePrefix;
        this.classPrefix = classPrefix;
        this.classBytes = null;
    }

    void useClassMap(Map classBytes, String classPrefix) {
        this.classBytes = classBytes;
        this.classPrefix = classPrefix;
        this.classDir = null;
    }

    protected Class findClass(final String name) throws ClassNotFoundException {
        // Names outside the prefix are never read from the directory or the map.
        if (!name.startsWith(classPrefix)) {
            return super.findClass(name);
        }
        if (classDir != null) {
            return defineFromBytes(name, readClassBytes(name));
        }
        // A name missing from the map ends in ClassNotFoundException rather than a parent lookup.
        if (classBytes != null && classBytes.containsKey(name)) {
            return defineFromBytes(name, (byte[]) classBytes.get(name));
        }
        throw new ClassNotFoundException(name);
    }

    private byte[] readClassBytes(String name) throws ClassNotFoundException {
        // The package prefix is cut off the class name to form the file name, e.g. prefix "pkg."
        // and name "pkg.Foo" give "Foo.class" in classDir.
        File classFile = new File(classDir, name.substring(packagePrefix.length()) + ".class");
        byte[] byteArray = (byte[]) cache.getCache().get(classFile);
        if (byteArray == null) {
            // Missing files, non-regular files and empty files are all reported as not found.
            if (!classFile.isFile() || classFile.length() == 0) {
                throw new ClassNotFoundException(name);
            }
            byteArray = new byte[(int) classFile.length()];
            try {
                DataInputStream dis = new DataInputStream(new FileInputStream(classFile));
                dis.readFully(byteArray);
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cache.getCache().put(classFile, byteArray);
        }
        return byteArray;
    }

    private Class defineFromBytes(final String name, final byte[] classBytes) throws ClassNotFoundException {
        try {
            // The define call runs with this class's own permissions, independent of the calling
            // code.
            return (Class) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws ClassNotFoundException {
                    return defineClass(name, classBytes, 0, classBytes.length);
                }
            });
        } catch (PrivilegedActionException e) {
            // run only declares ClassNotFoundException, so that is the only checked exception
            // wrapped here.
            throw (ClassNotFoundException) e.getException();
        }
    }
}
