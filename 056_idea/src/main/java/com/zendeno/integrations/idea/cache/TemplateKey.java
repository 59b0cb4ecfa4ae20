package com.zendeno.integrations.idea.cache;

/**
 * The profiling modes that need a command line template of their own.
 */
enum TemplateKey {
    JVMTI(false, false),
    JVMTI_INTERPRETED(false, true),
    JVMPI(true, false),
    JVMPI_INTERPRETED(true, true);

    private final boolean jvmpi;
    private final boolean interpreted;

    TemplateKey(boolean jvmpi, boolean interpreted) {
        this.jvmpi = jvmpi;
        this.interpreted = interpreted;
    }

    boolean isJvmpi() {
        return jvmpi;
    }

    boolean isInterpreted() {
        return interpreted;
    }

    static TemplateKey of(boolean jvmpi, boolean interpreted) {
        for (TemplateKey key : values()) {
            if (key.jvmpi == jvmpi && key.interpreted == interpreted) {
                return key;
            }
        }
        throw new IllegalArgumentException();
    }
}
