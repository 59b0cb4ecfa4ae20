/*
 * Enum of the two dominator tree directions, each holding a localized name, a description and an
 * icon taken from the dominator node renderer.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Icon;

public enum DominatorDirection {
    /**
     * Display name and description come from the same message key, so getDescription and toString
     * return equal text for each constant.
     */
    OBJECTS_TO_ROOTS(HeapWalkerMessages.getString("dominator.direction.objects.to.roots"),
            HeapWalkerMessages.getString("dominator.direction.objects.to.roots"),
            DominatorNodeRenderer.incomingPathIcon),
    ROOTS_TO_OBJECTS(HeapWalkerMessages.getString("dominator.direction.roots.to.objects"),
            HeapWalkerMessages.getString("dominator.direction.roots.to.objects"),
            DominatorNodeRenderer.outgoingDominantIcon);

    private final String displayName;
    private final String descriptionText;
    private final Icon icon;

    private DominatorDirection(String displayName, String descriptionText, Icon icon) {
        this.displayName = displayName;
        this.descriptionText = descriptionText;
        this.icon = icon;
    }

    public String getDescription() {
        return descriptionText;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public Icon getIcon() {
        return icon;
    }
}
