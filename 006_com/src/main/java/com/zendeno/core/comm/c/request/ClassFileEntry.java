/*
 * Package-private holder that pairs a package-qualified class name with its raw class-file bytes,
 * built and written by ClassFilesMessage.
 */
package com.zendeno.core.comm.c.request;

class ClassFileEntry {
    private String name;
    private byte[] bytes;

    ClassFileEntry(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
