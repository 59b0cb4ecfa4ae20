/*
 * Keeps script history as a tree with one group per signature and up to MAX_ENTRIES records under
 * each group, newest first. The constructor loads the tree from user preferences. addEntry changes
 * the tree and then saves it straight away. save deletes the whole preferences subtree and
 * rewrites it as numbered group nodes, each holding numbered record nodes; load reads that layout
 * back and rebuilds the tree.
 */
package com.zendeno.frontend.script.history;

import com.common.util.AppContext;
import com.common.util.swing.tree.GroupNode;
import com.common.util.swing.tree.RootNode;
import com.common.util.swing.tree.TreeModelBase;

import java.util.Enumeration;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ScriptHistoryModel extends TreeModelBase {
	private static final String HISTORY_NODE = "scripthistory";
	private static final String SIGNATURE_KEY = "signature";
	private static final int MAX_ENTRIES = 10;

	public ScriptHistoryModel() {
		load();
	}
	
	public GroupNode findSignatureNode(String signature) {
		// Passes true, so a missing group is created; a caller always gets a node it can build a
		// path from.
		return findOrCreateGroup(signature, (RootNode)root, true);
	}

	public void addEntry(HistoryRecord record) {
		GroupNode signatureNode = findOrCreateGroup(record.getSignature(), (RootNode)root, true);

		int count = signatureNode.getChildCount();
		// The loop walks backwards so that removing a child does not shift the indices still to be
		// visited.
		for (int i = count - 1; i >= 0; i--) {
			HistoryNode node = (HistoryNode) signatureNode.getChildAt(i);
			if (node.getRecord().equals(record)) {
				// remove all existing duplicates
				removeNodeFromParent(node);
			}
		}
		// add the new node as the top element
		insertNodeInto(new HistoryNode(record), signatureNode, 0);
		// remove all but the first (MAX_ENTRIES) children
		for (int i = signatureNode.getChildCount() - 1; i >= MAX_ENTRIES; i--) {
			removeNodeFromParent((HistoryNode) signatureNode.getChildAt(i));
		}
		save();
	}

	public void load() {
		RootNode root = (RootNode) this.root;
		// The tree is cleared first, so calling load again replaces the groups instead of adding
		// duplicates.
		root.removeAllChildren();

		try {
			Preferences prefs = getPreferences();
			String[] groupKeys = prefs.childrenNames();
			for (String groupKey: groupKeys) {
				Preferences child = prefs.node(groupKey);
				String signature = child.get(SIGNATURE_KEY, "");
				// Group nodes with no stored signature are skipped, together with their records.
				if (signature.length() > 0) {
					GroupNode group = createGroup(signature, root);
					String[] recordKeys = child.childrenNames();
					for (String recordKey: recordKeys) {
						Preferences grandChild = child.node(recordKey);
						HistoryRecord record = new HistoryRecord(grandChild);
						appendEntry(new HistoryNode(record), group);
					}
				}					
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}			
		// This runs even after a read failure, so the view matches whatever was loaded.
		nodeStructureChanged(root);
	}

	public void save() {
		try {
			// The old subtree is removed before writing; a group removed from the tree therefore
			// does not come back on the next load.
			clearPreferences();
			Preferences prefs = getPreferences();
			int groupIndex = 0;
			for (Enumeration<?> it = ((RootNode)this.root).children(); it.hasMoreElements();) {
				GroupNode group = (GroupNode) it.nextElement();
				// Empty groups are not written, so their signatures are lost on reload.
				if (group.getChildCount() > 0) {
					Preferences child = prefs.node(String.valueOf(groupIndex++));
					// The group's display text is stored as the signature, which is the value load
					// passes to createGroup.
					child.put(SIGNATURE_KEY, group.toString());
					int recordIndex = 0;
					for (Enumeration<?> it2 = group.children(); it2.hasMoreElements();) {
						HistoryNode node = (HistoryNode) it2.nextElement();
						Preferences grandChild = child.node(String.valueOf(recordIndex++));
						node.getRecord().saveTo(grandChild);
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
		// History is kept per user, under the key that AppContext supplies.
		return Preferences.userRoot().node(AppContext.getInstance().getUserKey()).node(HISTORY_NODE);
	}

}
