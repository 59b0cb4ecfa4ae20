/*
 * Possible outcomes of a custom telemetry's last sample, each with a numeric wire code and a
 * message for display. NONE means a value was obtained and has no message. fromCode maps a code
 * back to its constant through an array that EnumArrays.toIndexedArray builds from the constants.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.util.EnumArrays;
import com.zendeno.agent.util.Identified;

public enum TelemetryStatus implements Identified {
    /**
     * Codes run from 0 to 6 with no gaps.
     */
    NONE(0, null),
    MBEAN_NO_SERVERS(1, "No active MBean servers have been found"),
    MBEAN_NOT_FOUND(2, "The selected MBean has not been found"),
    MBEAN_ATTRIBUTE_NOT_FOUND(3, "The selected MBean attribute has not been found"),
    MBEAN_EXCEPTION(4, "The MBean has thrown an exception"),
    MBEAN_NO_NUMERIC_VALUE(5, "The selected MBean attribute value is not numeric"),
    SCRIPT_EXCEPTION(6, "The script has thrown an exception"),;

    private static TelemetryStatus[] byCode;

    static {
        byCode = EnumArrays.toIndexedArray(TelemetryStatus.class);
    }

    private final int code;
    private String message;

    TelemetryStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getId() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * There is no range check here; a negative code throws ArrayIndexOutOfBoundsException.
     */
    public static TelemetryStatus fromCode(int code) {
        return byCode[code];
    }
}
