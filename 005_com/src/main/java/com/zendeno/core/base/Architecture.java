/*
 * Lists processor architectures with the numeric code used to exchange them and a flag for 32-bit
 * variants. fromCode maps a received byte back to a constant. detect asks AgentEnvironment about
 * the current host.
 */
package com.zendeno.core.base;

import com.zendeno.agent.AgentEnvironment;

public enum Architecture {
    UNKNOWN(0),
    X64(1),
    X86(2, true),
    AARCH64(3),
    ARM(4, true),
    PPC64(5),
    PPC64LE(6),
    ;

    private final int code;
    private final boolean is32Bit;

    Architecture(int code, boolean is32Bit) {
        this.code = code;
        this.is32Bit = is32Bit;
    }
    Architecture(int code) {
        this(code, false);
    }

    public boolean is32Bit() {
        return is32Bit;
    }

    /**
     * This is a linear scan over the constants. A code that no constant has, including any
     * negative byte, yields UNKNOWN instead of an exception.
     */
    public static Architecture fromCode(byte b) {
        for (Architecture architecture : values()) {
            if  (architecture.code == b)
                return architecture;
        }
        return UNKNOWN;
    }

    /**
     * The checks run in order, and the first one that is true decides the result. PPC64LE is
     * therefore tested before PPC64.
     */
    public static Architecture detect() {
        if  (AgentEnvironment.isX64())
            return X64;
        if  (AgentEnvironment.isX86())
            return X86;
        if  (AgentEnvironment.isAarch64())
            return AARCH64;
        if  (AgentEnvironment.isArm())
            return ARM;
        if  (AgentEnvironment.isPpc64Le())
            return PPC64LE;
        if  (AgentEnvironment.isPpc64())
            return PPC64;
        return UNKNOWN;
    }
}
