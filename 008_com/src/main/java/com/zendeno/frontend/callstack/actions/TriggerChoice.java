/*
 * The two options offered by the trigger dialog's radio group, each displayed by its label through
 * toString.
 */
package com.zendeno.frontend.callstack.actions;

public enum TriggerChoice {
    NEW("Create new method trigger"),
    EXISTING("Add to existing method trigger");

    private String label;

    TriggerChoice(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
