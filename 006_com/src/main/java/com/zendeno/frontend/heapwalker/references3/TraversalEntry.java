/*
 * One pending step of loadTree's depth-first walk. It holds a reference path whose children still
 * need inserting, the heap object passed as context for those references, and the tree node they
 * go under.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferencePath;

import javax.swing.tree.DefaultMutableTreeNode;

class TraversalEntry
{
    private ReferencePath references;
    private HeapItemDump holder;
    private DefaultMutableTreeNode parentNode;
    final ReferenceTreePanel panel;

    TraversalEntry(ReferenceTreePanel panel, ReferencePath references, HeapItemDump context, DefaultMutableTreeNode n)
    {
        this.panel = panel;
        this.references = references;
        this.holder = context;
        this.parentNode = n;
    }

    public ReferencePath getReferences()
    {
        return references;
    }

    public HeapItemDump getHolder()
    {
        return holder;
    }

    public DefaultMutableTreeNode getParentNode()
    {
        return parentNode;
    }
}
