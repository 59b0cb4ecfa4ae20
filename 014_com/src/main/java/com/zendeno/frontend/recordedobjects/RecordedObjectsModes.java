/*
 * Declares three yes-or-no queries reporting which of an implementer's modes is active.
 */
package com.zendeno.frontend.recordedobjects;

public interface RecordedObjectsModes {
    boolean isPrimaryMode();

    boolean isSecondaryMode();

    boolean isTertiaryMode();
}
