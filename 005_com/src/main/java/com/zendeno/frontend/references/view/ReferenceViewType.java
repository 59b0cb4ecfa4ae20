/*
 * Lists the view modes of the references view. Each mode has a localized label and an HTML
 * description, both looked up once through HeapWalkerMessages when the constants are created. The
 * four merged modes cover the whole current object set, while OUTGOING and INCOMING show trees for
 * the single instances in it.
 */
package com.zendeno.frontend.references.view;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public enum ReferenceViewType {
    /**
     * Each constant passes its message key twice: once for the plain label and once with the
     * English text that getHtml is given as a fallback for the description.
     */
    OUTGOING(
        HeapWalkerMessages.getString("references.view.type.outgoing"),
        HeapWalkerMessages.getHtml(
            "references.view.type.outgoing",
            "This view mode of the references view shows trees of outgoing references from the single instances in the current object set. " +
            "You can navigate to other instances in the reference tree."
        )
    ),
    INCOMING(
        HeapWalkerMessages.getString("references.view.type.incoming"),
        HeapWalkerMessages.getHtml(
            "references.view.type.incoming",
            "This view mode of the references view shows trees of incoming references towards the single instances in the current object set. " +
            "You can find the path to garbage collector views and navigate to other instances in the reference tree."
        )
    ),
    MERGED_OUTGOING(
        HeapWalkerMessages.getString("references.view.type.merged.outgoing"),
        HeapWalkerMessages.getHtml(
            "references.view.type.merged.outgoing",
            "This view mode of the references view shows a tree of all outgoing references, merged for the current object set. " +
            "You can navigate to referenced objects based on the type of reference."
        )
    ),
    MERGED_INCOMING(
        HeapWalkerMessages.getString("references.view.type.merged.incoming"),
        HeapWalkerMessages.getHtml(
            "references.view.type.merged.incoming",
            "This view mode of the references view shows a tree of all incoming references, merged for the current object set. " +
            "You can navigate to referenced objects or reference holders based on the type of reference."
        )
    ),
    MERGED_DOMINATING(
        HeapWalkerMessages.getString("references.view.type.merged.dominating"),
        HeapWalkerMessages.getHtml(
            "references.view.type.merged.dominating",
            "This view mode of the reference view shows a tree of all dominating incoming references, merged for the current objects. " +
            "Removing any dominating reference makes all associated objects in the current object set eligible for garbage collection."
        )
    );

    /**
     * Returned by toString, so any list or combo box that renders the constants through toString
     * shows this localized label rather than the constant name.
     */
    private final String label;

    private final String description;

    /**
     * Both values are fixed when the enum class initializes, so a later change of the message
     * bundle does not reach them.
     */
    private ReferenceViewType(String label, String description) {
        this.label = label;
        this.description = description;
    }

    @Override
    public String toString() {
        return this.label;
    }

    /**
     * Returns the HTML text built by getHtml, which is meant for tooltips or help panes rather
     * than plain labels.
     */
    public String getDescription() {
        return this.description;
    }
}
