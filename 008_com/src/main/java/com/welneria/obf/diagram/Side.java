/*
 * Numbers the four sides of a box clockwise from the top: 0 top, 1 right, 2 bottom, 3 left.
 */
package com.welneria.obf.diagram;

public interface Side {

    int SIDE_TOP = 0;
    int SIDE_RIGHT = 1;
    int SIDE_BOTTOM = 2;
    int SIDE_LEFT = 3;

}
