package com.zendeno.agent.probe.settings;

import com.zendeno.agent.EnumNames;

/**
 * How the RMI probe splits the call tree for server calls: by the client's IP address, or by its
 * IP address and port. The split value is what the agent reads (0 stands for no splitting).
 */
public enum RmiCallSplittingMode {
    IP(1),
    IP_AND_PORT(2);

    private final int splitValue;

    RmiCallSplittingMode(int splitValue) {
        this.splitValue = splitValue;
    }

    public int getSplitValue() {
        return splitValue;
    }

    @Override
    public String toString() {
        return EnumNames.getDisplayName(this);
    }

    /**
     * Unknown values yield defaultValue.
     */
    public static RmiCallSplittingMode fromSplitValue(int splitValue, RmiCallSplittingMode defaultValue) {
        for (RmiCallSplittingMode mode : values()) {
            if (mode.splitValue == splitValue) {
                return mode;
            }
        }
        return defaultValue;
    }
}
