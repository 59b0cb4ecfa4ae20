/*
 * Lists operating systems with the numeric codes used to exchange them. fromCode maps a code back
 * to a constant, and detect asks AgentEnvironment about the current host.
 */
package com.zendeno.core.base;

import com.zendeno.agent.AgentEnvironment;

public enum OperatingSystem {
    
    UNKNOWN(0),
    WINDOWS(1),
    LINUX(2),
    MACOS(3),
    AIX(4),
    FREEBSD(5),
    ;

    private final int code;

    OperatingSystem(int code) {
        this.code = code;
    }

    /**
     * A code that matches no constant, including any negative byte, yields UNKNOWN.
     */
    public static OperatingSystem fromCode(byte b) {
        for (OperatingSystem operatingSystem : values()) {
            if  (operatingSystem.code == b)
                return operatingSystem;
        }
        return UNKNOWN;
    }

    /**
     * The checks run in order, and the first one that is true decides; if none is true, the result
     * is UNKNOWN.
     */
    public static OperatingSystem detect() {
        if  (AgentEnvironment.isWindows())
            return WINDOWS;
        if  (AgentEnvironment.isLinux())
            return LINUX;
        if  (AgentEnvironment.isMacOS())
            return MACOS;
        if  (AgentEnvironment.isAix())
            return AIX;
        if  (AgentEnvironment.isFreeBSD())
            return FREEBSD;
        return UNKNOWN;
    }
}
