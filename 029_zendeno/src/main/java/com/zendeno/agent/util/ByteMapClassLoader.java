/*
 * Turns raw class bytes into classes under one parent loader. ClassLoader.loadClass asks the
 * parent first, and only when that fails does it call findClass. findClass looks the name up in
 * the map last handed to setClassBytes and defines the class from those bytes.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.ThreadSupportProvider;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Defines only classes named "com.zendeno.agent.__ZendeNo_*", taking their bytes from the
 * current map. Every other name goes to ClassLoader.findClass, which throws
 * ClassNotFoundException.
 */
class ByteMapClassLoader extends ClassLoader {
    /**
     * Held by reference and swapped for each load, so findClass sees whichever map was set most
     * recently.
     */
    private Map<String, byte[]> classBytes;

    ByteMapClassLoader(ClassLoader parent) {
        super(parent);
    }

    void setClassBytes(Map<String, byte[]> classBytes) {
        this.classBytes = classBytes;
    }

    @Override
    protected Class findClass(String name) throws ClassNotFoundException {
        if (name.startsWith("com.zendeno.agent.__ZendeNo_")) {
            if (this.classBytes != null && this.classBytes.containsKey(name)) {
                return this.defineFromBytes(name, (byte[]) this.classBytes.get(name));
            } else {
                throw new ClassNotFoundException("no byte map entry for " + name + ": " + this.classBytes);
            }
        } else {
            return super.findClass(name);
        }
    }

    /**
     * Uses the whole array, offset 0 to bytes.length, inside the supplied doPrivileged action.
     */
    private Class defineFromBytes(String name, byte[] bytes) throws ClassNotFoundException {
        return ThreadSupportProvider.getSupport().doPrivileged((Supplier<Class>) () -> {
            return this.defineClass(name, bytes, 0, bytes.length);
        });
    }
}
