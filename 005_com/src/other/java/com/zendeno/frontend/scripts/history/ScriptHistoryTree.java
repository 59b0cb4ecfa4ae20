/*
 * Keeps script history as a two-level tree, with signatures under the root and entries under each
 * signature, mirrored in the user Preferences node "scripthistory" below the dialogs preference
 * root. In preferences, each signature is a child named by its index and holding a signature key.
 * Each entry is a grandchild named by its index and holding signature, code and time. reload
 * rebuilds the tree from that store, save rewrites the store from scratch, and addEntry saves
 * after every change.
 */
package com.zendeno.frontend.scripts.history;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.tree2.ItemNode;
import com.welneria.framework.gui.tree2.PathTreeModel;
import com.welneria.framework.gui.tree2.RootNode;

import java.util.Enumeration;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ScriptHistoryTree extends PathTreeModel {
    private static final String NODE_NAME = "scripthistory";
    private static final String SIGNATURE_KEY = HistoryEntry.signatureKey;
    /**
     * Entries beyond this count per signature are trimmed from the oldest end in addEntry.
     */
    private static final int MAX_ENTRIES_PER_SIGNATURE = 10;

    public ScriptHistoryTree() {
        reload();
    }

    public ItemNode findSignatureNode(String signature) {
        return findOrAddChildNode(signature, (RootNode) root, true);
    }

    public void addEntry(HistoryEntry entry) {
        ItemNode signatureNode = findOrAddChildNode(entry.getSignature(), (RootNode) root, true);

        int entryCount = signatureNode.getChildCount();
        // Walking backwards keeps the indices of unvisited children valid while equal entries are
        // removed. Equality ignores time, so an older copy of the same code is replaced by the new
        // one.
        for (int i = entryCount - 1; i >= 0; i --) {
            HistoryNode existing = (HistoryNode) signatureNode.getChildAt(i);
            if (existing.getEntry().equals(entry)) {
                removeNodeFromParent(existing);
            }
        }

        // This will roughly match the order when trees are reloaded from preferences as guaranteed in reload()
        insertNodeInto(new HistoryNode(entry), signatureNode, 0);

        // Index 0 holds the newest entry, so trimming from the end drops the oldest; with 11
        // children, only index 10 is removed.
        for (int i = signatureNode.getChildCount() - 1; i >= MAX_ENTRIES_PER_SIGNATURE; i --) {
            removeNodeFromParent((HistoryNode) signatureNode.getChildAt(i));
        }

        save();
    }

    // Make sure it's also sorted when reloaded
    public void reload() {
        RootNode root = (RootNode) this.root;
        root.removeAllChildren();

        try {
            Preferences node = getPreferences();
            for (String childName : node.childrenNames()) {
                Preferences subPrefs = node.node(childName);
                String signature = subPrefs.get(SIGNATURE_KEY, "");
                // Stored signature nodes with an empty or missing signature are skipped together
                // with their entries.
                if (signature.length() > 0) {
                    ItemNode signatureNode = findOrAddChildNode(signature, (RootNode) root);
                    for (String entryName : subPrefs.childrenNames()) {
                        Preferences entryNode = subPrefs.node(entryName);
                        HistoryEntry entry = new HistoryEntry(entryNode);
                        HistoryNode historyNode = new HistoryNode(entry);
                        // Inserting sorted makes the loaded order follow the nodes' comparison,
                        // newest first, rather than the order childrenNames returns.
                        insertSorted(historyNode, signatureNode);
                    }
                }
            }
        } catch (BackingStoreException e) {
            // On a store failure, the tree keeps whatever was read before the error, and listeners
            // are still told the structure changed.
            e.printStackTrace();
        }

        nodeStructureChanged(root);
    }

    public void save() {
        try {
            // The whole stored node is dropped first, so entries deleted from the tree do not
            // remain in preferences.
            clearStored();
            Preferences node = getPreferences();

            Enumeration categories = ((RootNode)root).children();
            int categoryIndex = 0;
            while (categories.hasMoreElements()) {
                ItemNode category = (ItemNode) categories.nextElement();
                // Signatures without entries are not written, so they disappear on the next
                // reload. categoryIndex counts only written signatures, which keeps the stored
                // names contiguous.
                if (category.getChildCount() > 0) {
                    Preferences subPrefs = node.node(String.valueOf(categoryIndex ++));
                    subPrefs.put(SIGNATURE_KEY, category.toString());

                    Enumeration items = category.children();
                    int j = 0;

                    while (items.hasMoreElements()) {
                        HistoryNode item = (HistoryNode) items.nextElement();
                        Preferences childPrefs = subPrefs.node(String.valueOf(j ++));
                        item.getEntry().saveTo(childPrefs);
                    }
                }
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    private void clearStored() throws BackingStoreException {
        Preferences node = getPreferences();
        node.removeNode();
    }

    private Preferences getPreferences() {
        String rootPath = Dialogs.getInstance().getPreferenceRootPath();
        return Preferences.userRoot().node(rootPath).node(NODE_NAME);
    }
}
