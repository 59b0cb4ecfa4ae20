/*
 * Enumerates the error conditions a sampler can report, each carrying a fixed integer code that
 * getId exposes and fromCode maps back to the constant.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.util.EnumArrays;
import com.zendeno.agent.util.Identified;

public enum SamplerErrorCode implements Identified {
    NONE(0),
    MBEAN_NO_SERVERS(1),
    MBEAN_NOT_FOUND(2),
    MBEAN_ATTRIBUTE_NOT_FOUND(3),
    MBEAN_EXCEPTION(4),
    MBEAN_NO_NUMERIC_VALUE(5),
    SCRIPT_EXCEPTION(6);

    private final int code;

    private String label;

    private static final SamplerErrorCode[] VALUES = EnumArrays.toIndexedArray(SamplerErrorCode.class);

    SamplerErrorCode(int code) {
        this.code = code;
    }

    @Override
    public int getId() {
        return code;
    }

    /**
     * Looks the code up directly in VALUES, so a negative or too large code throws
     * ArrayIndexOutOfBoundsException.
     */
    public static SamplerErrorCode fromCode(int code) {
        return VALUES[code];
    }
}
