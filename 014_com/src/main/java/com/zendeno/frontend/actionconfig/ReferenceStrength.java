/*
 * Lists four non-strong reference kinds, each with a lowercase label and the matching
 * ReferenceType. toString returns the label, so it gives the words that ReferenceTypeSelector
 * joins into its selection text, such as "soft".
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.core.calltree.ReferenceType;

public enum ReferenceStrength {
    SOFT("soft", ReferenceType.SOFT),
    WEAK("weak", ReferenceType.WEAK),
    PHANTOM("phantom", ReferenceType.PHANTOM),
    FINALIZER("finalizer", ReferenceType.FINALIZER)
    ;

    private String label;

    private ReferenceType referenceType;

    ReferenceStrength(String label, ReferenceType referenceType) {
        this.label = label;
        this.referenceType = referenceType;
    }

    public ReferenceType getReferenceType() {
        return referenceType;
    }

    @Override
    public String toString() {
        return label;
    }
}
