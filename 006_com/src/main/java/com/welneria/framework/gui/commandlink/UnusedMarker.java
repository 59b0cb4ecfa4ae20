/*
 * An empty package-private class with no fields or methods.
 */
package com.welneria.framework.gui.commandlink;

class UnusedMarker {}
