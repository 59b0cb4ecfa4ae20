/*
 * Rendering-hint key under which AntialiasToggle stores its nesting level. isCompatibleValue
 * accepts only AntialiasLevel instances, and null is not one of them.
 */
package app.layout3;

import java.awt.RenderingHints;

/**
 * Key used for anti-aliasing toggle 
 */
final class AntialiasKey extends RenderingHints.Key
{
    /** anti-alias identifier */
    private final static int ANTIALIAS_IDENTIFIER = 443556;

    /** constructor */
    AntialiasKey()
    {
        super(ANTIALIAS_IDENTIFIER);
    }

    public final boolean isCompatibleValue(Object val)
    {
        return val instanceof AntialiasLevel;
    }
}
