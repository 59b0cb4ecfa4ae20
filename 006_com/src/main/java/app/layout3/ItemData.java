/*
 * Serializable holder of one string, returned by ItemTransferable for the node flavor.
 */
package app.layout3;

import java.io.Serializable;

final class ItemData implements Serializable
{
    String value;
}
