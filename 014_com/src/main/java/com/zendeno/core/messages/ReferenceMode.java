/*
 * Lists three reference modes, each with a display title and a short name; toString also returns
 * the short name.
 */
package com.zendeno.core.messages;

public enum ReferenceMode {
    REFERENCED("Use Referenced Objects", "referenced objects"),
    UNREFERENCED("Use Unreferenced Objects", "unreferenced objects"),
    HOLDERS("Use Reference Holders", "reference holders");

    private String title;
    private String name;

    private ReferenceMode(String title, String name) {
        this.title = title;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public String getName() {
        return this.name;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Matches the short name only, not the title or the constant name. For example,
     * fromName("reference holders") gives HOLDERS, while "HOLDERS" or null throws
     * IllegalArgumentException.
     */
    public static ReferenceMode fromName(String name) {
        ReferenceMode[] codes = values();
        for (ReferenceMode code : codes) {
            if (code.getName().equals(name)) {
                return code;
            }
        }
        throw new IllegalArgumentException("unknown result " + name);
    }
}
