/*
 * Holds a custom rendering-hint key whose only accepted values are Double instances.
 */
package com.welneria.obf.editor;

import java.awt.RenderingHints;

public class RenderHints {

    public static RenderingHints.Key FLOAT_KEY =
        new FloatKey();


    private static class FloatKey extends RenderingHints.Key {

        FloatKey () {
            super (6001);
        }

        /**
         * Float and other number types are rejected; only Double passes.
         */
        public boolean isCompatibleValue (Object val) {
            return val instanceof Double;
        }

    }

}
