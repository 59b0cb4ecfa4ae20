/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zendeno.frontend.f.b.b.treecolumns;

class RenderMarker {
}
