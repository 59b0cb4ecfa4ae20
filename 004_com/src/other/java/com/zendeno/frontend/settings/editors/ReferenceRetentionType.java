/*
 * Pairs each retention choice shown by ReferenceTypeSelector with a localized label and the
 * matching ReferenceKind.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.core.events.ReferenceKind;
import com.zendeno.frontend.FrontendMessages;

public enum ReferenceRetentionType {
    SOFT(FrontendMessages.getMessage("reference.retention.type.soft"), ReferenceKind.SOFT),
    WEAK(FrontendMessages.getMessage("reference.retention.type.weak"), ReferenceKind.WEAK),
    PHANTOM(FrontendMessages.getMessage("reference.retention.type.phantom"), ReferenceKind.PHANTOM),
    FINALIZER(FrontendMessages.getMessage("reference.retention.type.finalizer"), ReferenceKind.FINALIZER);

    private String label;
    private ReferenceKind retentionType;

    ReferenceRetentionType(String label, ReferenceKind backendType) {
        this.label = label;
        retentionType = backendType;
    }

    /**
     * Returns the localized label, which is looked up once when the enum constants are created.
     */
    public String toString() {
        return label;
    }

    /**
     * Backend reference kind for this choice; each constant maps to the ReferenceKind of the same
     * name.
     */
    public ReferenceKind getRetentionType() {
        return retentionType;
    }
}
