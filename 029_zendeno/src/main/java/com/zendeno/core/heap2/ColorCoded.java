/*
 * Contract for items that supply a label, an integer order and a colour.
 */
package com.zendeno.core.heap2;

import java.awt.Color;

public interface ColorCoded {
    String getLabel();

    int getOrder();

    Color getColor2();
}
