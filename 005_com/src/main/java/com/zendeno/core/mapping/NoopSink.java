package com.zendeno.core.mapping;

/**
 * The mapping used when no mapping file is given: every name stays as it is.
 */
public class NoopSink implements RecordingWriter {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public long getChecksum() {
        return 0L;
    }

    @Override
    public boolean hasChecksum() {
        return false;
    }

    @Override
    public String deobfuscate(String name) {
        return name;
    }

    @Override
    public String findSourceMethod(String className, boolean isObfuscated, String methodName, int lineNumber) {
        return methodName;
    }

    @Override
    public ResolvedName findMethodSignature(String className, boolean isObfuscated, String methodName, String signature) {
        return new ResolvedName(methodName, signature);
    }

    @Override
    public String findFieldName(String className, boolean isObfuscated, String fieldName) {
        return fieldName;
    }

    @Override
    public void close() {
    }
}
