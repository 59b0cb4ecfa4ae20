/*
 * Tree model for script history: root, then one folder per method signature, then HistoryNodes
 * ordered newest first. It is persisted in user preferences under the application name and
 * "scripthistory". Each folder is a numbered child that stores its signature, and each entry is a
 * numbered grandchild. reload rebuilds the tree from that store, and save deletes the subtree and
 * writes it anew. addEntry saves immediately; other edits persist only when save is called.
 */
package com.zendeno.frontend.scripts.history;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.tree.FolderNode;
import com.welneria.framework.gui.tree.NodeTreeModel;
import com.welneria.framework.gui.tree.RootNode;

import java.util.Enumeration;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ScriptHistoryModel extends NodeTreeModel {
    private static final String HISTORY_NODE = "scripthistory";
    private static final String SIGNATURE_KEY = "signature";

    /**
     * Older entries beyond this count are dropped from each folder.
     */
    private static final int MAX_ENTRIES_PER_SCRIPT = 10;

    public ScriptHistoryModel() {
        reload();
    }

    /**
     * Get the folder used to store history related to a particular script.
     */
    public FolderNode findScriptNode(String methodSignature) {
        return findOrCreateFolder(methodSignature, (RootNode) getRoot(), true);
    }

    public void addEntry(ScriptHistoryEntry entry) {
        FolderNode folderNode = findOrCreateFolder(entry.getSignature(), (RootNode) getRoot(), true);
        int childCount = folderNode.getChildCount();
        // Iterating backwards keeps the indices not yet visited valid while matching nodes are
        // removed. The cast assumes each folder holds only HistoryNodes.
        for (int i = childCount-1; i >=0 ; --i) {
            HistoryNode hn = (HistoryNode) folderNode.getChildAt(i);
            if (hn.getEntry().equals(entry)) {
                removeNodeFromParent(hn);
            }
        }
        // Inserting at index 0 keeps the newest entry first. The trim then cuts from the end: with
        // 10 entries plus the new one there are 11, and index 10 is removed.
        insertNodeInto(new HistoryNode(entry), folderNode, 0);
        for (int i = folderNode.getChildCount()-1 ; i >= MAX_ENTRIES_PER_SCRIPT; --i) {
            HistoryNode hn = (HistoryNode) folderNode.getChildAt(i);
            removeNodeFromParent(hn);
        }

        save();
    }

    public void reload() {
        RootNode root = (RootNode) getRoot();
        // Children are cleared directly on the node. Listeners are told once, through
        // nodeStructureChanged at the end.
        root.removeAllChildren();

        try {
            Preferences node = getPreferences();

            String[] children = node.childrenNames();
            for (String child : children) {
                Preferences shn = node.node(child);
                String sig = shn.get(SIGNATURE_KEY, "");
                // Stored folders without a signature are skipped together with their entries.
                if (sig.length() > 0) {
                    FolderNode folderNode = getOrAddFolder(sig, root);

                    String[] grandchildren = shn.childrenNames();
                    for (String grandchild : grandchildren) {
                        Preferences ghn = shn.node(grandchild);
                        ScriptHistoryEntry her = new ScriptHistoryEntry(ghn);
                        // Entries are inserted sorted, so display order does not depend on the
                        // stored numbering.
                        insertSorted(new HistoryNode(her), folderNode);
                    }
                }
            }
        } catch (BackingStoreException e) {
            // On a store error the tree keeps whatever was loaded so far, and listeners are still
            // notified.
            e.printStackTrace();
        }

        nodeStructureChanged(root);
    }

    public void save() {
        try {
            // The whole subtree is removed first so deleted folders and entries do not survive.
            // Numbering then restarts from 0.
            clearPreferences();
            Preferences historyNode = getPreferences();

            RootNode root = (RootNode) getRoot();

            int i = 0;
            Enumeration scriptChildren = root.children();
            while (scriptChildren.hasMoreElements()) {
                FolderNode scriptNode = (FolderNode) scriptChildren.nextElement();
                // Empty folders are not written, so they are gone after the next reload.
                if (scriptNode.getChildCount() > 0) {
                    Preferences scriptHistoryNode = historyNode.node(String.valueOf(i++));
                    scriptHistoryNode.put(SIGNATURE_KEY, scriptNode.toString());

                    int j = 0;
                    Enumeration entries = scriptNode.children();
                    while (entries.hasMoreElements()) {
                        HistoryNode hn = (HistoryNode) entries.nextElement();
                        Preferences entryNode = scriptHistoryNode.node(String.valueOf(j++));
                        hn.getEntry().saveTo(entryNode);
                    }
                }
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    private void clearPreferences() throws BackingStoreException {
        getPreferences().removeNode();
    }

    private Preferences getPreferences() {
        // History is kept separately for each application name.
        return Preferences.userRoot().node(AppContext.getInstance().getAppName()).node(HISTORY_NODE);
    }
}
