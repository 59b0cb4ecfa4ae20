/*
 * Lists the reasons a recording mode may be unavailable. Each reason pairs a numeric code with a
 * localized message. Those messages are built from CoreMessages once, when the enum is
 * initialized, using names from MethodCallRecordingType. fromCode maps a received byte back to a
 * constant.
 */
package com.zendeno.core.base;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.calltree.request.MethodCallRecordingType;

import javax.annotation.Nullable;

public enum ErrorCode {
    /**
     * NO_ERROR is the only constant without a message, so getMessage can return null.
     */
    NO_ERROR            (0, null),
    ERROR_PLATFORM      (1, Messages.PLATFORM_MESSAGE),
    ERROR_J9            (2, CoreMessages.getString("0.not.available.for.ibm.using.1.instead", Messages.ASYNC_SAMPLING_NAME, Messages.SAMPLING_NAME)),
    ERROR_NO_JAVA_8     (3, javaMessage("8", true)),
    ERROR_NO_JAVA_11    (4, javaMessage("11", true)),
    ERROR_NO_JAVA_17    (5, javaMessage("17 or 21+", false)),
    ERROR_ENFORCEABLE   (6, Messages.PLATFORM_MESSAGE),
    ERROR_OTHER         (7, Messages.PLATFORM_MESSAGE),
    ERROR_ROSETTA       (8, CoreMessages.getString("0.not.available.for.rosetta.using.1.instead", Messages.ASYNC_SAMPLING_NAME, Messages.SAMPLING_NAME)),
    ;

    private final int code;
    @Nullable
    private final String message;

    ErrorCode(int code, @Nullable String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * A code that matches no constant yields ERROR_OTHER, not NO_ERROR.
     */
    public static ErrorCode fromCode(byte code) {
        for(ErrorCode errCode : values()) {
            if(errCode.code == code)
                return errCode;
        }
        return ERROR_OTHER;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    /**
     * n_a chooses between the "not available" and "only available" message keys. ERROR_NO_JAVA_17,
     * for example, passes "17 or 21+" with false and gets the "only available" wording.
     */
    private static String javaMessage(String version, boolean n_a) {
        return CoreMessages.getString(n_a ? "0.not.available.for.java.1.using.2.instead" : "0.only.available.for.java.1.using.2.instead",
                Messages.ASYNC_SAMPLING_NAME, version, Messages.SAMPLING_NAME);
    }

    /**
     * These strings live in a nested class because an enum's constant arguments cannot read the
     * enum's own static fields. A nested class is initialized on first use, so its values are
     * ready when the constants are built.
     */
    static class Messages {
        static final String ASYNC_SAMPLING_NAME = MethodCallRecordingType.ASYNC_SAMPLING.toString();
        /**
         * Only this name is lowercased; ASYNC_SAMPLING_NAME keeps the case its toString produces.
         */
        static final String SAMPLING_NAME = MethodCallRecordingType.SAMPLING.toString().toLowerCase();
        static final String PLATFORM_MESSAGE = CoreMessages.getString("0.not.available.for.platform.using.1.instead", ASYNC_SAMPLING_NAME, SAMPLING_NAME);
    }
}
