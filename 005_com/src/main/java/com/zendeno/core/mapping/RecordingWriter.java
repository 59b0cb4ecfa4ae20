package com.zendeno.core.mapping;

import java.io.IOException;

/**
 * A deobfuscation mapping applied while a snapshot or recording is read: it gives back the
 * original names of obfuscated classes, methods and fields. A mapper returns the very same string
 * when it knows no other name, so callers can tell a change by identity.
 */
public interface RecordingWriter {

    /**
     * Whether names are mapped at all; the no-op mapper says no, so callers skip the lookups.
     */
    default boolean isEnabled() {
        return true;
    }

    long getChecksum();

    boolean hasChecksum();

    String deobfuscate(String name);

    String findSourceMethod(String className, boolean isObfuscated, String methodName, int lineNumber) throws IOException;

    ResolvedName findMethodSignature(String className, boolean isObfuscated, String methodName, String signature) throws IOException;

    String findFieldName(String className, boolean isObfuscated, String fieldName) throws IOException;

    void close();
}
