/*
 * Declares a package-private class with no members.
 */
package com.zendeno.frontend.calltree2;

class CallTreeMarker {
}
