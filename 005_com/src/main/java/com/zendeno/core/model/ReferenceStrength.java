/*
 * Maps each reference strength to its ReferenceType2 kind, with STRONG carrying none.
 */
package com.zendeno.core.model;

public enum ReferenceStrength {
    STRONG(null), SOFT(ReferenceType2.SOFT), WEAK(ReferenceType2.WEAK), PHANTOM(ReferenceType2.PHANTOM), FINALIZER(ReferenceType2.FINALIZER);

    private ReferenceStrength(ReferenceType2 refKind) {
        this.refKind = refKind;
    }

    private final ReferenceType2 refKind;

    public ReferenceType2 getRefKind() {
        return refKind;
    }

    public static ReferenceStrength fromRefKind(ReferenceType2 refKind) {
        // Linear scan over the constants; a null kind matches STRONG, and a kind that no constant
        // carries throws IllegalArgumentException.
        for (ReferenceStrength s : values()) {
            if (s.getRefKind() == refKind) {
                return s;
            }
        }

        throw new IllegalArgumentException("unknown weak reference type: " + refKind);
    }
}
