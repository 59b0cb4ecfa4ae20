/*
 * Rendering hint key whose accepted value type and toString text are supplied at construction;
 * null counts as compatible.
 */
package app.layout3;

import java.awt.RenderingHints;

class TypedHintKey
        extends RenderingHints.Key {
    private final Class valueType;
    private final String description;

    TypedHintKey(int i, Class cls, String str) {
        super(i);
        this.valueType = cls;
        this.description = str;
    }

    public boolean isCompatibleValue(Object obj) {
        return (obj == null) || (this.valueType.isInstance(obj));
    }

    public String toString() {
        return this.description;
    }
}
