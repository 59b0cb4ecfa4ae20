// Stand-in for the IDE's modality state, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.application;

public final class ModalityState {
    public static final ModalityState NON_MODAL = new ModalityState();
    private static final ModalityState DEFAULT = new ModalityState();

    public static ModalityState defaultModalityState() {
        return DEFAULT;
    }

    public static ModalityState any() {
        return NON_MODAL;
    }
}
