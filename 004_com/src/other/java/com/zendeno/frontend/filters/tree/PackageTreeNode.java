/*
 * A tree node that holds a package path segment as its user object together with an optional
 * PackageKind, which the renderer uses to pick an icon.
 */
package com.zendeno.frontend.filters.tree;

import com.zendeno.backend.filters.PackageKind;

import javax.swing.tree.DefaultMutableTreeNode;

public class PackageTreeNode extends DefaultMutableTreeNode {

    // ---------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------

    private PackageKind profileState;  // may be null for implied nodes

    // ---------------------------------------------------------------------------
    // Constructors/initializers
    // ---------------------------------------------------------------------------

    public PackageTreeNode(Object userObject, PackageKind profileState) {
        super(userObject);
        this.profileState = profileState;
    }

    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------

    public PackageKind getProfileState() {
        return profileState;
    }

    /**
     * FilterTreePanel calls this when a later filter entry ends on a node that already exists, so
     * the last such entry decides the state.
     */
    public void setProfileState(PackageKind profileState) {
        this.profileState = profileState;
    }
}
