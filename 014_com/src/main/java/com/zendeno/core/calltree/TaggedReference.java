/*
 * Extends ObjectReference with a BaseTreeModel owner. The copy constructor duplicates another
 * reference's source, target, type, index and data and records the owner, which setOwner can later
 * replace.
 */
package com.zendeno.core.calltree;

public class TaggedReference extends ObjectReference {

    private BaseTreeModel owner;


    public TaggedReference(BaseTreeModel owner, ReferenceType type, int id) {
        super(owner, type, id);
    }

    public TaggedReference(ObjectReference ref, BaseTreeModel owner) {
        super(ref.getSource(), ref.getTarget(), ref.getReferenceType(), ref.getIndex(),ref.getData());
        this.owner = owner;
    }

    public void setOwner(BaseTreeModel owner) {
        this.owner = owner;
    }

    public BaseTreeModel getOwner() {
        return owner;
    }

}
