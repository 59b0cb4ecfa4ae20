// Stand-in for the installer runtime's com.install4j.api.SystemInfo (not the real product): only the members this project calls.
package com.install4j.api;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class SystemInfo {

    private SystemInfo() {
    }

    /**
     * Total physical memory of the machine in bytes, or -1 if the JVM cannot tell.
     */
    public static long getPhysicalMemory() {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean sunBean) {
            return sunBean.getTotalMemorySize();
        }
        return -1;
    }
}
