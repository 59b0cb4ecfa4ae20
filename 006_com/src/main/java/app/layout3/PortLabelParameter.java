/*
 * Immutable pair of a port's realizer data, which may be null, and a position byte from 0 to 4 or
 * some other value.
 */
package app.layout3;

final class PortLabelParameter
{

    final Object realizerData;
    final byte position;

    PortLabelParameter(Object realizerData, byte position)
    {
        this.realizerData = realizerData;
        this.position = position;
    }
}
