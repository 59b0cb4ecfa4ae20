/*
 * Empty package-private class; it declares no fields, methods or constructors.
 */
package com.welneria.framework.gui;

class ReservedSlotA {

}
