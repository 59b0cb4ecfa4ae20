package com.welneria.framework.classbrowser;

/** Describes how a class inherits from a type. */
public enum SupertypeKind {
    SUPERCLASS("derived from"), INTERFACE("implementing");

    private String label;

    SupertypeKind(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
