/*
 * Keeps the script history as a tree with one category per method signature, each holding
 * HistoryNode entries, and mirrors it in user preferences under the application's preference root.
 * The constructor loads the stored tree, and addEntry and save write it back. Each save replaces
 * the stored node wholesale with numbered children: one per signature, with one per entry below
 * it.
 */
package com.zendeno.frontend.script.history;

import com.welneria.framework.ApplicationContext;
import com.welneria.framework.gui.selector.CategoryNode;
import com.welneria.framework.gui.selector.RootNode;
import com.welneria.framework.gui.selector.SelectorTreeModel;

import java.util.Enumeration;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Tree model of the script history, grouped by signature and stored in the user preferences
 */
public class ScriptHistoryModel extends SelectorTreeModel
{
  private static final String PREFS_NODE_NAME = "scripthistory";
  private static final String SIGNATURE_KEY = "signature";
  private static final int MAX_ENTRIES_PER_SIGNATURE = 10;

  public ScriptHistoryModel()
  {
    load();
  }

  public CategoryNode findSignatureNode(String signature)
  {
    return findCategory(signature, (RootNode) root, true);
  }

  public void addEntry(HistoryEntry entry)
  {
    final CategoryNode signatureNode = findCategory(entry.getSignature(), (RootNode) root, true);

    int insertBelow = signatureNode.getChildCount();
    // Walking from the last child backwards lets duplicates be removed without shifting the
    // indices still to visit. Because equality ignores time, re-saving a script moves it to the
    // top rather than copying it.
    for (int i = insertBelow - 1; i >= 0; i--) {
      HistoryNode childAt = (HistoryNode) signatureNode.getChildAt(i);
      if (childAt.getEntry().equals(entry))
        removeNodeFromParent(childAt);
    }

    insertNodeInto(new HistoryNode(entry), signatureNode, 0);

    // With eleven children after the insert, i starts at 10 and removes that last, oldest node,
    // leaving MAX_ENTRIES_PER_SIGNATURE entries.
    for (int i = signatureNode.getChildCount() - 1; i >= MAX_ENTRIES_PER_SIGNATURE; i--) {
      removeNodeFromParent((HistoryNode) signatureNode.getChildAt(i));
    }

    save();
  }

  public void load()
  {
    RootNode root = (RootNode) this.root;
    root.removeAllChildren();

    try {
      Preferences prefs = getPreferences();
      String[] childNodes = prefs.childrenNames();
      for (String childNodeName : childNodes) {
        Preferences childNode = prefs.node(childNodeName);
        String signature = childNode.get(SIGNATURE_KEY, "");
        // Child nodes without a signature are skipped together with any entries under them.
        if (!signature.isEmpty()) {
          CategoryNode sigNode = addCategory(signature, root);
          String[] entryNodes = childNode.childrenNames();
          for (String entryNodeName : entryNodes) {
            Preferences entryNode = childNode.node(entryNodeName);
            HistoryEntry entry = new HistoryEntry(entryNode);
            addItem(new HistoryNode(entry), sigNode);
          }
        }
      }
    }
    catch (BackingStoreException e) {
      e.printStackTrace();
    }

    nodeStructureChanged(root);
  }

  public void save()
  {
    try {
      clearPreferences();
      Preferences prefs = getPreferences();
      Enumeration signatures = ((RootNode) root).children();
      int signIndex = 0;
      while (signatures.hasMoreElements()) {
        CategoryNode signatureNode = (CategoryNode) signatures.nextElement();
        // Groups with no entries are not written, so empty categories disappear on the next load.
        // Indices are renumbered from zero on every save.
        if (signatureNode.getChildCount() > 0) {
          Preferences sign = prefs.node(String.valueOf(signIndex++));
          sign.put(SIGNATURE_KEY, signatureNode.toString());
          Enumeration entries = signatureNode.children();
          int entryIndex = 0;
          while (entries.hasMoreElements()) {
            HistoryNode entry = (HistoryNode) entries.nextElement();
            Preferences pref = sign.node(String.valueOf(entryIndex++));
            entry.getEntry().save(pref);
          }
        }
      }
    }
    catch (BackingStoreException e) {
      e.printStackTrace();
    }
  }

  private void clearPreferences() throws BackingStoreException
  {
    getPreferences().removeNode();
  }

  private Preferences getPreferences()
  {
    return Preferences.userRoot()
      .node(ApplicationContext.getInstance().getPreferenceRootPath())
      .node(PREFS_NODE_NAME);
  }
}
