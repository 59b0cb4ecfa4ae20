/*
 * A DefaultTreeModel rooted at a RootNode that finds or creates folder nodes (RegistryItemNode) by
 * their text. resolvePath walks every element of a split path except the last, creating any
 * missing folders. The last element is left to the caller, usually as the leaf name. There are two
 * ways to add a folder. findOrAddFolder(String, RegistryNode) places it after the existing folders
 * and fires no events. The three-argument overload inserts it in compareWith order and can notify
 * listeners through insertNodeInto.
 */
package com.welneria.framework.gui.tree;

import java.util.Enumeration;

import javax.swing.tree.DefaultTreeModel;

public class RegistryTreeModel extends DefaultTreeModel
{
    public RegistryTreeModel()
    {
        super(new RootNode());
    }

    public RegistryNode getNodeByPath(String[] splitPath)
    {
        // The root is always the RootNode given to the constructor.
        return resolvePath(splitPath, (RootNode) root);
    }

    /**
     * For {"a", "b", "leaf"}, folder "a" is found or created under node and "b" under "a", and "b"
     * is returned. A path with one element or none returns node unchanged.
     */
    public RegistryNode resolvePath(String[] splitPath, RegistryNode node)
    {
        for (int i = 0; i < splitPath.length - 1; i++)
        {
            node = findOrAddFolder(splitPath[i], node);
        }
        return node;
    }

    protected RegistryItemNode findOrAddFolder(String path, RegistryNode node)
    {
        // First check if folder already exists
        for (int i = 0, l = node.getChildCount(); i < l; i++)
        {
            RegistryNode child = (RegistryNode) node.getChildAt(i);
            // A folder matches when its toString equals the name, and the first match wins.
            // Non-folder children with the same text are skipped, so a folder can be created
            // beside a leaf of that name.
            if (child instanceof RegistryItemNode && child.toString().equals(path))
            {
                return (RegistryItemNode) child;
            }
        }

        // Folder not found ... create it
        RegistryItemNode newNode = createFolder(path);
        insertFolder(newNode, node);
        return newNode;
    }

    protected void insertFolder(RegistryItemNode newNode, RegistryNode node)
    {
        // Append as LAST folder
        int insertIndex = 0;
        // insertIndex ends just after the last folder child. For children [F1, F2, L1] it becomes
        // 2, placing the new folder between F2 and L1. With no folder children it is 0.
        for (int i = 0, l = node.getChildCount(); i < l; i++)
        {
            RegistryNode child = (RegistryNode) node.getChildAt(i);
            if (child instanceof RegistryItemNode)
            {
                insertIndex = i + 1;
            }
        }

        // node.insert changes the tree directly and sends no model events, so any view of this
        // model is not told about the new folder.
        node.insert(newNode, insertIndex);
    }

    protected RegistryItemNode createFolder(String path)
    {
        return new RegistryItemNode(path, getFolderTitle(path));
    }

    protected String getFolderTitle(String path)
    {
        // The default title is empty; subclasses override this to give folders a title.
        return "";
    }

    protected RegistryItemNode getOrCreateFolder(String path, RegistryNode parent)
    {
        // Uses sorted insertion without events.
        return findOrAddFolder(path, parent, false);
    }

    protected RegistryItemNode findOrAddFolder(String path, RegistryNode parent, boolean fireEvents)
    {
        // First check if folder already exists
        for (Enumeration e = parent.children(); e.hasMoreElements(); )
        {
            RegistryNode child = (RegistryNode) e.nextElement();
            if (child instanceof RegistryItemNode && child.toString().equals(path))
            {
                return (RegistryItemNode) child;
            }
        }

        // Folder not found ... create it
        RegistryItemNode newNode = createFolder(path);
        insertSorted(newNode, parent, fireEvents);
        return newNode;
    }

    protected void insertSorted(RegistryNode newNode, RegistryNode parent)
    {
        insertSorted(newNode, parent, false);
    }

    protected void insertSorted(RegistryNode newNode, RegistryNode parent, boolean fireEvents)
    {
        for (int i = 0, l = parent.getChildCount(); i < l; i++)
        {
            RegistryNode child = (RegistryNode) parent.getChildAt(i);
            // The new node goes before the first child it compares below. If compareWith is
            // negative first against the third child, it lands at index 2. The result is fully
            // ordered only if the existing children already are.
            if (newNode.compareWith(child) < 0)
            {
                if (fireEvents)
                {
                    insertNodeInto(newNode, parent, i);
                } else
                {
                    parent.insert(newNode, i);
                }
                return;
            }
        }

        if (fireEvents)
        {
            // If no child compares higher, the node is appended at the end. With events turned on,
            // insertNodeInto notifies the model's listeners; the plain add does not.
            insertNodeInto(newNode, parent, parent.getChildCount());
        } else
        {
            parent.add(newNode);
        }
    }
}
