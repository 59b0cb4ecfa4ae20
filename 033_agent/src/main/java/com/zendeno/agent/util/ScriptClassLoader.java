/*
 * Defines script classes for one instrumented class loader, which serves as its parent. Before
 * each load the registry points it either at a directory of class files or at an in-memory map of
 * class bytes, so the source used depends on the last setter called. Bytes read from disk are
 * cached by File in the registry's shared map, so other loaders reuse them without reading the
 * file again.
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

class ScriptClassLoader extends ClassLoader {
    private String packagePrefix;
    private Map classBytes;
    private File scriptDir;
    private String scriptPackage;
    private ScriptClassLoaderRegistry registry;

    ScriptClassLoader(ClassLoader parent, ScriptClassLoaderRegistry registry) {
        super(parent);
        this.registry = registry;
    }

    /**
     * Choosing a directory clears the map source, and the reverse, so findClass never sees both.
     */
    void setDirectorySource(File scriptDir, String scriptPackage, String packagePrefix) {
        this.scriptDir = scriptDir;
        this.scriptPackage = scriptPackage;
        this.packagePrefix = packagePrefix;
        this.classBytes = null;
    }

    void setMapSource(Map classBytes, String packagePrefix) {
        this.classBytes = classBytes;
        this.packagePrefix = packagePrefix;
        this.scriptDir = null;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        // Only names starting with the prefix are defined here. With prefix com.zendeno.agent.Foo,
        // both com.zendeno.agent.Foo and nested names like com.zendeno.agent.Foo$1 qualify. Other
        // names go to the default findClass, which throws ClassNotFoundException.
        if (name.startsWith(packagePrefix)) {
            Class result;
            if (scriptDir != null) {
                byte[] classBytes = readClassFile(name);
                result = defineClassFromBytes(name, classBytes);
            } else if (classBytes != null && classBytes.containsKey(name)) {
                byte[] classBytes = (byte[]) this.classBytes.get(name);
                result = defineClassFromBytes(name, classBytes);
            } else {
                throw new ClassNotFoundException(name);
            }
            return result;
        } else {
            return super.findClass(name);
        }
    }

    private byte[] readClassFile(String name) throws ClassNotFoundException {
        // The file name drops the script package: com.zendeno.agent.Foo$1 with package
        // com.zendeno.agent. gives Foo$1.class in scriptDir.
        File f = new File(scriptDir, name.substring(scriptPackage.length()) + ".class");
        byte[] bytes = (byte[])registry.getClassCache().get(f);
        if (bytes == null) {
            // A missing or empty file is reported as ClassNotFoundException instead of defining an
            // empty class.
            if (!f.isFile() || f.length() == 0) throw new ClassNotFoundException(name);
            bytes = new byte[(int)f.length()];
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(f));
                in.readFully(bytes);
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            registry.getClassCache().put(f, bytes);
        }
        return bytes;
    }

    private Class defineClassFromBytes(final String name, final byte[] bytes) throws ClassNotFoundException {
        try {
            return (Class)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws ClassNotFoundException {
                    return defineClass(name, bytes, 0, bytes.length);
                }
            });
        } catch (PrivilegedActionException ex) {
            throw (ClassNotFoundException)ex.getException();
        }
    }
}
