/*
 * Defines classes from an in-memory map of names to bytecode, only for names under a fixed prefix;
 * other names go to the superclass lookup. The map must be set before such a class is first
 * requested.
 */
package com.zendeno.agent.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

/**
 * class loader for script classes. It serves the generated script classes based on a byte
 * resource map passed to the class loader and delegates all other classes.
 */
class ScriptClassLoader extends ClassLoader {
    private Map<String, byte[]> byteResourceMap;

    ScriptClassLoader(ClassLoader parent) {
        super(parent);
    }

    void setByteResource(Map<String, byte[]> byteResourceMap) {
        this.byteResourceMap = byteResourceMap;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        if (name.startsWith("com.zendeno.agent.__ZendeNo_")) {
            if (byteResourceMap != null && byteResourceMap.containsKey(name))
                return defineClass(name, byteResourceMap.get(name));
            // A prefixed name never falls back to the superclass; the message shows the whole map,
            // or null if unset.
            throw new ClassNotFoundException("no byte map entry for " + name + ": " + byteResourceMap);
        } else
            return super.findClass(name);
    }

    private Class defineClass(String name, final byte[] data) throws ClassNotFoundException {
        try {
            // The define runs privileged, so callers' permissions on the stack do not limit it.
            return AccessController.doPrivileged(
                    (PrivilegedExceptionAction<Class>) () -> defineClass(name, data, 0, data.length)
            );
        } catch (PrivilegedActionException pae) {
            throw (ClassNotFoundException) pae.getException();
        }
    }
}
