package com.zendeno.core.model;

public enum ReferenceStrength {
    /**
     * STRONG is the only constant with a null kind, so fromRefKind(null) yields STRONG.
     */
    STRONG(null), SOFT(WeakReferenceKind.SOFT), WEAK(WeakReferenceKind.WEAK), PHANTOM(WeakReferenceKind.PHANTOM), FINALIZER(WeakReferenceKind.FINALIZER);

    private ReferenceStrength(WeakReferenceKind refKind) {
        this.refKind = refKind;
    }

    private final WeakReferenceKind refKind;

    public WeakReferenceKind getRefKind() {
        return refKind;
    }

    /**
     * Returns the first constant whose kind is the same instance. A kind with no matching constant
     * throws IllegalArgumentException.
     */
    public static ReferenceStrength fromRefKind(WeakReferenceKind refKind) {
        for (ReferenceStrength s : values()) {
            if (s.getRefKind() == refKind) {
                return s;
            }
        }

        throw new IllegalArgumentException("unknown weak reference type: " + refKind);
    }
}
