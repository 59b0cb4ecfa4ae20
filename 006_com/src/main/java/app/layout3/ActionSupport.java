/*
 * Final class with two constructors and no other members; the tagged constructor ignores its
 * argument.
 */
package app.layout3;

/**
 * Class without instances
 */
public final class ActionSupport
{
    private ActionSupport() {}

    ActionSupport(LinkedAction tag)
    {
        this();
    }
}
