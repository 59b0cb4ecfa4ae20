package app.layout3;

import java.awt.RenderingHints;

/**
* A {@link java.awt.RenderingHints.Key} whose values are {@link HintValue}
* objects or <code>null</code>.
*/
final class HintKey extends RenderingHints.Key
{
    /** The singleton key instance. */
    public static final RenderingHints.Key INSTANCE = new HintKey();


    protected HintKey()
    {
        super(1764);
    }


    public boolean isCompatibleValue(final Object value)
    {
        // null is accepted as well; RenderingHints rejects values this returns false for.
        return value instanceof HintValue || value == null;
    }


    public static Object create(final Graph graph, final LineJumpPath edge)
    {
        return new HintValue(graph, edge);
    }
}
