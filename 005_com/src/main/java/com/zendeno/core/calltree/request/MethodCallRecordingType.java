package com.zendeno.core.calltree.request;

import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.CodedEnum;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.core.CoreMessages;

/**
 * The codes are persisted and exchanged identifiers. Code 2 is absent and is mapped to
 * instrumentation.
 */
public enum MethodCallRecordingType implements Describable, NamedEnum, CodedEnum {
    INSTRUMENTATION("instrumentation", 1, CoreMessages.getString("method.call.recording.type.instrumentation"), false, CoreMessages.text("method.call.recording.type.instrumentation", "The bytecode is modified to track method entry and exit.")),
    SAMPLING("sampling", 3, CoreMessages.getString("method.call.recording.type.sampling"), true, CoreMessages.text("method.call.recording.type.sampling", "Call stacks are inspected periodically at safe-point pauses with help of the JVM tool interface.")),
    /**
     * The descriptions fall back to English text when the message key is missing.
     */
    ASYNC_SAMPLING("async", 4, CoreMessages.getString("method.call.recording.type.async.sampling"), true, CoreMessages.text("method.call.recording.type.async.sampling", "Call stacks are inspected asynchronously with the help of a low-level signal handler. This mode is only available on macOS and Linux."));

    private final String key;
    private final int code;
    private final String label;
    private final boolean asyncCapable;
    private final String description;

    public static MethodCallRecordingType fromCode(int code) {
        // Code 2 is treated as instrumentation, so fromCode(2) returns INSTRUMENTATION.
        if (code == 2) {
            code = 1;
        }

        for (MethodCallRecordingType methodCallRecordingType : values()) {
            if (methodCallRecordingType.getCode() == code) {
                return methodCallRecordingType;
            }
        }

        // An unknown code is treated as a programming error, not as bad input to recover from.
        throw new AssertionError("no method recording type with id " + code + " found");
    }

    MethodCallRecordingType(final String key, final int code, final String label, final boolean asyncCapable, final String description) {
        this.key = key;
        this.code = code;
        this.label = label;
        this.asyncCapable = asyncCapable;
        this.description = description;
    }

    @Override
    public int getCode() {
        return code;
    }

    public boolean isAsyncCapable() {
        return asyncCapable;
    }

    @Override
    public String describe() {
        return description;
    }

    @Override
    public String getKey() {
        return key;
    }

    public MethodCallRecordingType[] allValues() {
        return MethodCallRecordingType.values();
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getValues() {
        return allValues();
    }
}
