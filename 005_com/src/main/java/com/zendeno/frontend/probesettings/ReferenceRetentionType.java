/*
 * Lists the reference kinds a user can choose to retain objects by. Each constant pairs a
 * localized label from FrontendMessages with the matching ReferenceType2 constant; toString
 * returns the label and getRetentionType returns the model constant.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.core.model.ReferenceType2;
import com.zendeno.frontend.FrontendMessages;

public enum ReferenceRetentionType {

    /**
     * Labels are fetched once, when the enum class is initialized.
     */
    SOFT(FrontendMessages.getMessage("reference.retention.type.soft"), ReferenceType2.SOFT),
    WEAK(FrontendMessages.getMessage("reference.retention.type.weak"), ReferenceType2.WEAK),
    PHANTOM(
            FrontendMessages.getMessage("reference.retention.type.phantom"),
            ReferenceType2.PHANTOM),
    FINALIZER(
            FrontendMessages.getMessage("reference.retention.type.finalizer"),
            ReferenceType2.FINALIZER);

    private final String label;
    private final ReferenceType2 retentionType;

    ReferenceRetentionType( String label, ReferenceType2 retentionType ) {
        this.label = label;
        this.retentionType = retentionType;
    }

    public ReferenceType2 getRetentionType() {
        return retentionType;
    }

    @Override
    public String toString() {
        return label;
    }

}
