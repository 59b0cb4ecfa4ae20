/*
 * Callback that lets a cell renderer ask whether items are currently selectable.
 */
package com.zendeno.frontend.references.nodes;

public interface ReferenceMenuOwner {
    boolean isSelectable();
}
