// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

/** A way to trigger a command (key strokes or a mouse gesture), valid in a context. */
public abstract class Shortcut {
    private String name;
    private String context;

    protected Shortcut() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
