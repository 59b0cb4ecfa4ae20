/*
 * Tree model of script history, where the root holds one node per script signature and each
 * signature node holds HistoryNode children. It is loaded from the user Preferences on
 * construction and whenever load is called. It grows through addEntry and is written back by save,
 * which replaces the whole stored subtree. Storage has one numbered child per signature carrying a
 * signature key, and each of those holds numbered entry children written by HistoryEntry.save.
 */
package com.zendeno.frontend.scripthistory.ui;

import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.tree2.ItemNode;
import com.welneria.framework.gui.tree2.PathTreeModel;
import com.welneria.framework.gui.tree2.RootNode;

import java.util.Enumeration;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class HistoryTree extends PathTreeModel
{
    private static final String PREFS_NODE_NAME = "scripthistory";
    private static final String SIGNATURE_KEY = "signature";
    /**
     * Per-signature cap, and addEntry trims nodes beyond it.
     */
    private static final int MAX_ENTRIES = 10;
    
    public HistoryTree()
    {
        load();
    }

    public ItemNode findSignatureNode(String signature)
    {
		// Looks up the root's child for the signature, passing true to findOrAddChildNode.
		return findOrAddChildNode(signature, (RootNode) root, true);
    }

    public void addEntry(HistoryEntry entry)
    {
        ItemNode categoryNode = findOrAddChildNode(entry.getSignature(), (RootNode) root, true);

        int childCount = categoryNode.getChildCount();

        // avoid duplicates
        for (int i = childCount - 1; i >= 0; i--) {
            // Walking from the end keeps the indices of unvisited children valid while matches are
            // removed. Equal entries, meaning the same signature and code at any time, are dropped
            // so the new one replaces them at the front.
            HistoryNode candidate = (HistoryNode) categoryNode.getChildAt(i);
            if (candidate.getEntry().equals(entry)) {
                removeNodeFromParent(candidate);
            }
        }

        // add the entry
        insertNodeInto(new HistoryNode(entry), categoryNode, 0);

        // remove entries exceeding the maximum count
        for (int i = categoryNode.getChildCount() - 1; i >= MAX_ENTRIES; i--) {
            // Every node past index 9 is removed, so with 10 children plus one new entry the node
            // at index 10, the last one, goes.
            HistoryNode node = (HistoryNode) categoryNode.getChildAt(i);
            removeNodeFromParent(node);
		}

        // Each addition is persisted at once.
        save();
    }

    public void load()
    {
        RootNode root = (RootNode) this.root;

        // Clearing first makes load a full replace, so nodes from an earlier load are not kept
        // alongside the new ones.
        root.removeAllChildren();
        try {
            Preferences preferences = getPreferences();
			for (String child: preferences.childrenNames()) {
                Preferences categoryPreferences = preferences.node(child);
                String signature = categoryPreferences.get(SIGNATURE_KEY, "");
                // Stored categories whose signature is empty or missing are skipped along with
                // their entries.
                if (signature.length() > 0) {
                    ItemNode categoryNode = findOrAddChild(signature, root);

					for (String entryName: categoryPreferences.childrenNames()) {
                        Preferences entryPreferences = categoryPreferences.node(entryName);
                        HistoryEntry entry = new HistoryEntry(entryPreferences);
						insertSorted(new HistoryNode(entry), categoryNode);
					}
                }
            }
		} catch (BackingStoreException e) {
			// A storage failure is printed, and the tree keeps whatever was read before it.
			e.printStackTrace();
		}
		// Views are told the whole structure changed, including after a failure.
		nodeStructureChanged(root);
	}

    public void save()
    {
        try {
            // Removing the node first drops stored entries and categories that were deleted in the
            // tree, and getPreferences then recreates the node empty.
            clearPreferences();
            Preferences preferences = getPreferences();
            int categoryIndex = 0;
            Enumeration e = ((RootNode)root).children();
            while(e.hasMoreElements()) {
                ItemNode categoryNode = (ItemNode) e.nextElement();
                // Empty signature nodes are not stored, so the indices stay contiguous and the
                // signatures that have entries become 0, 1, 2 in tree order.
                if (categoryNode.getChildCount() > 0) {
                    Preferences categoryPreferences = preferences.node(String.valueOf(categoryIndex++));
                    categoryPreferences.put(SIGNATURE_KEY, categoryNode.toString());

                    int entryIndex = 0;
                    Enumeration e2 = categoryNode.children();
                    while (e2.hasMoreElements()) {
                        HistoryNode entryNode = (HistoryNode) e2.nextElement();
                        Preferences entryPreferences = categoryPreferences.node(String.valueOf(entryIndex++));
                        entryNode.getEntry().save(entryPreferences);
                    }
                }
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    private void clearPreferences() throws BackingStoreException
    {
        getPreferences().removeNode();
    }

    private Preferences getPreferences()
    {
        // Stored under the user root, in a node named after the application, then in a child named
        // scripthistory.
        return Preferences.userRoot().node(AppFramework.getInstance().getAppName()).node(PREFS_NODE_NAME);
    }
}
