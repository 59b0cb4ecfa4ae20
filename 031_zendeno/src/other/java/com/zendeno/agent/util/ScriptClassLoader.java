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
 * ClassLoader that can load classes from a base directory or from a map of class bytes.
 */
class ScriptClassLoader extends ClassLoader {

    private String scriptClassName;         // name prefix of the script classes served by this loader
    private Map byteResourceMap;       // class name to bytes
    private File resourceDir;               // path to class directory resource
    private String packagePrefix;           // prefix stripped from class names to build the class file path
    private ClassLoadManager classLoadManager;

    ScriptClassLoader(ClassLoader parent, ClassLoadManager classLoadManager) {
        super(parent);
        this.classLoadManager = classLoadManager;
    }

    /**
     * Specify a class path resource directory from which classes should be loaded.
     * This changes the script class name for which the ClassLoader returns instances.
     */
    void setDirResource(File resourceDir, String packagePrefix, String scriptClassName) {
        this.resourceDir = resourceDir;
        this.packagePrefix = packagePrefix;
        this.scriptClassName = scriptClassName;
        // Cleared so a stale map cannot serve classes once a directory is in use.
        byteResourceMap = null;
    }

    /**
     * Specify a class path resource byte array from which classes should be loaded.
     * This changes the script class name for which the ClassLoader returns instances.
     */
    void setByteResource(Map byteResourceMap, String scriptClassName) {
        this.byteResourceMap = byteResourceMap;
        this.scriptClassName = scriptClassName;
        // Cleared so findClass falls through to the map branch.
        resourceDir = null;
    }

    /**
     * Only names starting with scriptClassName are defined here; others go to super.findClass. One
     * of the set...Resource methods must run first, since a null scriptClassName makes startsWith
     * throw.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        if (name.startsWith(scriptClassName)) {
            // The directory source wins when set; the two setters clear each other's source so
            // only one is active.
            if (resourceDir != null) {
                byte[] bytes = getBytes(name);
                return defineClass(name, bytes);
            } else if (byteResourceMap!=null && byteResourceMap.containsKey(name)) {
                return defineClass(name, (byte[])byteResourceMap.get(name));
            } else {
                throw new ClassNotFoundException(name);
            }
        } else {
            return super.findClass(name);
        }
    }

    private byte[] getBytes(String fullyQualifiedClassName) throws ClassNotFoundException {
        // The name minus packagePrefix becomes the file name, e.g. prefix "com.x." and
        // "com.x.Script1" give resourceDir/Script1.class; remaining dots are kept as is.
        File file = new File(resourceDir, fullyQualifiedClassName.substring(packagePrefix.length()) + ".class");
        // Bytes are cached per File in the manager's map, so a repeated lookup skips the disk
        // read.
        byte[] bytes = (byte[])classLoadManager.getFileToBytes().get(file);
        if (bytes == null) {
            // Missing, non-regular or empty files fail with ClassNotFoundException and are not
            // cached.
            if (file.isFile() && file.length() != 0) {
                bytes = new byte[(int)file.length()];
                try {
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    in.readFully(bytes);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                classLoadManager.getFileToBytes().put(file, bytes);
            } else {
                throw new ClassNotFoundException(fullyQualifiedClassName);
            }
        }
        return bytes;
    }

    private Class defineClass(final String name, final byte[] data) throws ClassNotFoundException {
        try {
            // Defining inside doPrivileged uses this loader's own permissions rather than those of
            // the calling stack.
            return (Class)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws ClassNotFoundException {
                    return defineClass(name, data, 0, data.length);
                }
            });
        } catch (PrivilegedActionException ex) {
            // The action declares only ClassNotFoundException, so the wrapped exception is always
            // that type; errors such as ClassFormatError are not wrapped and pass straight
            // through.
            throw (ClassNotFoundException)ex.getException();
        }
    }

}
