/*
 * Holds a label and description with a resolved flag; the public constructor always creates
 * unresolved instances, while the protected one lets subclasses and the shared resolved EMPTY
 * instance, whose label and description are null, set the flag.
 */
package com.welneria.framework.listener;

public class Identifier {
    public static final Identifier EMPTY = new Identifier(true, null, null);

    private boolean resolved;
    private String label;
    private String description;

    public Identifier(String label, String description) {
        this(false, label, description);
    }

    protected Identifier(boolean resolved, String label, String description) {
        this.resolved = resolved;
        this.label = label;
        this.description = description;
    }

    public boolean isResolved() {
        return resolved;
    }

    public String getLabel() { return label; }

    public String getDescription() { return description; }
}
