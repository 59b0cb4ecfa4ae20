/*
 * Rendering hint key with private id 6001 whose values must be Double; null is rejected.
 */
package app.layout3;

import java.awt.RenderingHints;

class PaintThresholdKey extends RenderingHints.Key {

    PaintThresholdKey() {
        super(6001);
    }

    public boolean isCompatibleValue(Object obj) {
        return obj instanceof Double;
    }

    public String toString() {
        return "Paint detail threshold key";
    }
}
