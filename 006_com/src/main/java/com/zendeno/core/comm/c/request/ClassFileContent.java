/*
 * Package-private holder that pairs a package-qualified class name with its raw class-file bytes,
 * built by ClassFilesBundleMessage.
 */
package com.zendeno.core.comm.c.request;

class ClassFileContent {
    private String name;
    private byte[] bytes;

    ClassFileContent(String name, byte[] bytes) {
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
