/*
 * Holds three fixed integer bit masks in a non-instantiable class.
 */
package app.layout3;

class BitMasks {
    private BitMasks() {}
    static final int flagOne = 0b01010001;
    static final int flagTwo = 0b00101110;
    static final int flagThree = 0b01111100;
}
