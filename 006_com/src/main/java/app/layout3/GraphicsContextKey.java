/*
 * Rendering hint key with private id 6002 that accepts only GraphicsContext values and rejects
 * null.
 */
package app.layout3;

import java.awt.RenderingHints;

class GraphicsContextKey extends RenderingHints.Key {

    GraphicsContextKey() {
        super(6002);
    }

    public boolean isCompatibleValue(Object obj) {
        return obj instanceof GraphicsContext;

    }

    public String toString() {
        return "Graphics context key";
    }
}
