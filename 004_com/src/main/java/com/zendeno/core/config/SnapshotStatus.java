/*
 * Lists errors reported when a snapshot is analyzed, each holding a message fetched from
 * CoreMessages once, when the enum class initializes.
 */
package com.zendeno.core.config;

import com.zendeno.core.CoreMessages;

/**
 * Errors that can be reported when analyzing a snapshot.
 */
public enum SnapshotStatus {
    WRONG_SNAPSHOT(CoreMessages.getString("analysis.type.error.wrong.snapshot")),
    INCOMPLETE(CoreMessages.getString("analysis.type.error.incomplete")),
    OLD_ZENDENO_VERSION(CoreMessages.getString("analysis.type.error.old.zendeno.version")),
    WRONG_ENDIANESS(CoreMessages.getString("analysis.type.error.wrong.endianess")),
    DIFFERENT_OBFUSCATION(CoreMessages.getString("analysis.type.error.different.obfuscation"));

    private String message;

    private SnapshotStatus(String message) {
        this.message = message;
    }

    /**
     * Returns the message instead of the constant name, so concatenation or display shows the
     * message text.
     */
    @Override
    public String toString() {
        return this.message;
    }

}
