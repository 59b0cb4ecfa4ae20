package com.zendeno.core.comm.tree;

/**
 * Tree node of a package or class name part. Nested entries join their names with dots, so the
 * entry "B" under the entry "a" is qualified as "a.B".
 */
public class ClassEntryNode extends BaseNode {

    public ClassEntryNode(String name) {
        super(name);
    }

    @Override
    public String getName() {
        return (String)getUserObject();
    }

    public String getQualifiedName() {
        if (getParent() instanceof ClassEntryNode) {
            return ((ClassEntryNode)getParent()).getQualifiedName() + "." + getName();
        }
        return getName();
    }
}
