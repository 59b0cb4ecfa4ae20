package app.layout3;

/**
 * Nesting level of the anti-alias toggle; antialiasing is on while it is
 * positive
 */
final class AntialiasLevel
{
    /** the current level */
    final int level;

    /** constructor */
    AntialiasLevel(int level)
    {
        // The level is immutable, which lets AntialiasToggle reuse cached instances.
        this.level = level;
    }
}
