/*
 * A tree model of script history, kept in Java user Preferences below the application's preference
 * root, with one folder node per signature holding Script entries. load rebuilds the tree from the
 * store and save rewrites the whole store from the tree. addScript moves a script to the front of
 * its folder, trims old entries and saves right away. Stored children use index names "0", "1" and
 * so on; a signature node keeps its text under the "signature" key, and each script node is filled
 * by Script.saveTo.
 */
package com.zendeno.frontend.scripthistory;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.tree.RegistryItemNode;
import com.welneria.framework.gui.tree.RegistryTreeModel;
import com.welneria.framework.gui.tree.RootNode;

import java.util.Enumeration;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ScriptHistoryModel extends RegistryTreeModel
{
	private static final String HISTORY_NODE = "scripthistory";
	private static final String SIGNATURE_KEY = "signature";

	private static final int MAX_ENTRIES = 10;

	public ScriptHistoryModel()
	{
		load();
	}

	public RegistryItemNode getSignatureNode(String signature)
	{
		// Passes the root and the flag true to findOrAddFolder, the same call addScript uses to
		// resolve a signature's folder.
		return findOrAddFolder(signature, (RootNode) root, true);
	}

	public void addScript(Script script)
	{
		RegistryItemNode rii = findOrAddFolder(script.getSignature(), (RootNode) root, true);
		int childCount = rii.getChildCount();
		// Walks backwards so a removal does not shift the indices still to be checked; every entry
		// equal to the new script is dropped, so it appears only once.
		for (int i = childCount - 1; i >= 0; --i)
		{
			HistoryNode n = (HistoryNode) rii.getChildAt(i);
			if (n.getScript().equals(script))
			{
				removeNodeFromParent(n);
			}
		}

		// Index 0 puts the newest script first in its folder.
		insertNodeInto(new HistoryNode(script), rii, 0);

		// Removes children from the end, from childCount - 1 down to MAX_ENTRIES, using the count
		// taken before the duplicates were removed and the new entry was inserted.
		for (int i = childCount - 1; i >= MAX_ENTRIES; --i)
		{
			removeNodeFromParent((HistoryNode) rii.getChildAt(i));
		}
		save();
	}


	public void load()
	{
		RootNode root = (RootNode) this.root;
		// The tree is cleared first, so a reload replaces its contents rather than adding to them.
		root.removeAllChildren();

		try
		{
			Preferences prefs = getPreferences();
			String[] childNames = prefs.childrenNames();
			for (int i = 0; i < childNames.length; i++)
			{
				Preferences rootNode = prefs.node(childNames[i]);
				String signature = rootNode.get(SIGNATURE_KEY, "");
				// Stored nodes with a missing or empty signature are skipped along with their
				// scripts.
				if (signature.length() > 0)
				{
					RegistryItemNode rii = getOrCreateFolder(signature, root);
					String[] scriptNames = rootNode.childrenNames();
					for (int j = 0; j < scriptNames.length; j++)
					{
						Preferences scriptNode = rootNode.node(scriptNames[j]);
						Script script = new Script(scriptNode);
						HistoryNode node = new HistoryNode(script);
						// Loaded entries are inserted with insertSorted instead of by stored
						// index, so their order comes from insertSorted.
						insertSorted(node, rii);
					}
				}
			}
		}
		catch (BackingStoreException e)
		{
			// If the store cannot be read, the tree keeps whatever was loaded before the failure,
			// and listeners are still notified below.
			e.printStackTrace();
		}

		nodeStructureChanged(root);
	}

	public void save()
	{
		try
		{
			// The whole history node is removed and then re-created by getPreferences, so entries
			// deleted from the tree do not linger in the store.
			clearStore();

			Preferences prefs = getPreferences();

			Enumeration rii = ((RootNode) root).children();

			int i = 0;
			while (rii.hasMoreElements())
			{
				RegistryItemNode child = (RegistryItemNode) rii.nextElement();
				// Empty folders are not written, so they disappear after the next load; i counts
				// only the folders that are written, which keeps stored names contiguous.
				if (child.getChildCount() > 0)
				{
					Preferences node = prefs.node(String.valueOf(i++));
					node.put(SIGNATURE_KEY, child.toString());

					Enumeration scriptNodes = child.children();
					// Scripts are numbered by tree position within their folder, starting again at
					// "0" for each folder.
					int j = 0;
					while (scriptNodes.hasMoreElements())
					{
						HistoryNode hn = (HistoryNode) scriptNodes.nextElement();
						Preferences scriptNode = node.node(String.valueOf(j++));
						hn.getScript().saveTo(scriptNode);
					}
				}
			}
		}
		catch (BackingStoreException e)
		{
			e.printStackTrace();
		}
	}

	private void clearStore() throws BackingStoreException
	{
		Preferences node = getPreferences();
		node.removeNode();
	}

	private Preferences getPreferences()
	{
		return Preferences.userRoot().node(AppContext.getInstance().getPreferenceRootPath())
		                  .node(HISTORY_NODE);
	}

}
