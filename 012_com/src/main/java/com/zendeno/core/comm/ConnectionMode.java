package com.zendeno.core.comm;

/**
 * How a connection holds the heap data of its session: no stored dump (live or listening
 * connections), a dump stored in a tar archive, or one in a gzipped tar archive. The agent
 * reports it as a code; codes it doesn't know read as UNKNOWN.
 */
public enum ConnectionMode {
    UNKNOWN(-1), NONE(0), TAR(1), TGZ(2);

    private final int code;

    ConnectionMode(int code) {
        this.code = code;
    }

    public static ConnectionMode fromCode(int code) {
        for (ConnectionMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return UNKNOWN;
    }
}
