package com.zendeno.attach.linux;

import java.io.File;

/**
 * Whether this Linux kernel puts processes into pid namespaces, which it shows as /proc/[pid]/ns/pid.
 */
public class NamespaceSupport {
    public static final boolean supported = new File("/proc/self/ns/pid").exists();
}
