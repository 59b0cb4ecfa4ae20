/*
 * Serializable holder of one string, returned by TextTransferable for DropSupport's data flavor.
 */
package app.layout3;

import java.io.Serializable;

final class TextData implements Serializable
{
    String value;
}
