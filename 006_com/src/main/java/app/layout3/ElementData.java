/*
 * Serializable holder of one string, returned by ElementTransferable for the edge flavor.
 */
package app.layout3;

import java.io.Serializable;

final class ElementData implements Serializable
{
    String value;
}
