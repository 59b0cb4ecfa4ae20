/*
 * Empty package-private class with no fields, methods or declared constructor.
 */
package com.welneria.framework.gui;

class EmptyMarker {

}
