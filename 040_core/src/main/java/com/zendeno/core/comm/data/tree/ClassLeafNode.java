package com.zendeno.core.comm.data.tree;

import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldType;

/**
 * An array leaf of the array class tree: an array class read from the agent, or one of the
 * primitive array kinds, which have no class record.
 */
public class ClassLeafNode extends ClassNode {
    public ClassLeafNode(String name, ClassInfo info) {
        super(name, info);
    }

    /**
     * The leaf for arrays of a primitive kind, named like "int[]"; OBJECT gives "Object[]" for the
     * object arrays of all classes.
     */
    public ClassLeafNode(FieldType elementType) {
        super(nameOf(elementType), null);
    }

    private static String nameOf(FieldType type) {
        return type == FieldType.OBJECT ? "Object[]" : type.name().toLowerCase() + "[]";
    }
}
