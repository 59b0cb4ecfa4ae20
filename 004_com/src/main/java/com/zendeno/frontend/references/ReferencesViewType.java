/*
 * Lists the references view's modes: outgoing and incoming trees for each single instance, plus
 * outgoing, incoming and dominating trees merged over the whole object set. Each constant fetches
 * its label with getMessage and its HTML description with getHtml when the enum is initialized.
 * getHtml receives the English description text along with the key. The two strings are stored
 * once and never change afterwards.
 */
package com.zendeno.frontend.references;

import static com.zendeno.frontend.FrontendMessages.getHtml;
import static com.zendeno.frontend.FrontendMessages.getMessage;

/**
 * Enumeration of the different modes in which the reference view can be placed.
 *
 */
public enum ReferencesViewType {
    OUTGOING(getMessage("references.view.type.outgoing"),
        getHtml("references.view.type.outgoing", "This view mode of the references view shows trees of outgoing references from the single instances in the current object set. You can navigate to other instances in the reference tree.")),
    /**
     * Incoming mode's description also mentions finding the path to garbage collector roots.
     */
    INCOMING(getMessage("references.view.type.incoming"),
        getHtml("references.view.type.incoming", "This view mode of the references view shows trees of incoming references towards the single instances in the current object set. You can find the path to garbage collector views and navigate to other instances in the reference tree.")),
    MERGED_OUTGOING(getMessage("references.view.type.merged.outgoing"),
        getHtml("references.view.type.merged.outgoing", "This view mode of the references view shows a tree of all outgoing references, merged for the current object set. You can navigate to referenced objects based on the type of reference.")),
    MERGED_INCOMING(getMessage("references.view.type.merged.incoming"),
        getHtml("references.view.type.merged.incoming", "This view mode of the references view shows a tree of all incoming references, merged for the current object set. You can navigate to referenced objects or reference holders based on the type of reference.")),
    /**
     * Only this mode is limited to dominating references, meaning removing one would free the
     * associated objects.
     */
    MERGED_DOMINATING(getMessage("references.view.type.merged.dominating"),
        getHtml("references.view.type.merged.dominating", "This view mode of the reference view shows a tree of all dominating incoming references, merged for the current objects. Removing any dominating reference makes all associated objects in the current object set eligible for garbage collection."));
    /**
     * Both fields are assigned only in the constructor.
     */
    private String label;
    private String description;

    ReferencesViewType(String label, String description) {
        this.label = label;
        this.description = description;
    }

    /**
     * Returns the label instead of the constant name, so anything that renders the constant
     * through toString shows the label; name() still gives OUTGOING and so on.
     */
    @Override
    public String toString() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
