/*
 * Keeps a per-key list of recently entered strings, stored in the application's user preferences.
 * getInstance shares one model per key, the constructor loads the stored values, addRecent moves a
 * string to the front and saves, and saveItems rewrites the node. Combo boxes built here see the
 * shared list through a ProxyComboBoxModel, each with its own selection, and a Delete-key removal
 * is saved at once.
 */
package com.welneria.framework.gui;

import com.welneria.framework.FrameworkApplication;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class HistoryComboModel extends DefaultComboBoxModel<String>
{
  public static final int MAX_SIZE = 10;
  private static Map<String, HistoryComboModel> instances = new HashMap<>();
  public static HistoryComboModel getInstance(String key)
  {
    // The first call for a key builds the model, which reads preferences once. Later calls return
    // that same object until clearInstances empties the map.
    return instances.computeIfAbsent(key, HistoryComboModel::new);
  }

  public static void clearInstances()
  {
    instances.clear();
  }

  private Preferences preferences;
  
  // Falls back to an MD5-based node name when the key is not accepted as a node name.
  private static Preferences preferencesFor(String key)
  {
    Preferences root = Preferences.userRoot().node(FrameworkApplication.getInstance().getApplicationName2());
    try
    {
      // node throws IllegalArgumentException for invalid path names, such as ones with consecutive
      // or trailing slashes; a key with single slashes creates nested nodes.
      return root.node(key);
    }
    catch (IllegalArgumentException e)
    {
      try
      {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The 16-byte digest encodes to 24 Base64 characters, giving a 27-character name with the
        // prefix. Replacing '/' with '_' keeps it a single node level.
        String md5 = Base64.getEncoder().encodeToString(digest.digest(key.getBytes(Charset.forName("UTF-8")))).replace('/', '_');
        return root.node("md_" + md5);
      }
      catch (NoSuchAlgorithmException nsae)
      {
        nsae.printStackTrace();
        throw e;
      }
    }
  }

  public JComboBox<String> createComboBox()
  {
    ProxyComboBoxModel aModel = new ProxyComboBoxModel( this );
    final JComboBox<String> box = new JComboBox<String>( aModel );
    box.setEditable(true);
    bindDeleteKey(box);
    return box;
  }
  public EditableComboBox createBoundEditor(AbstractFilterField f)
  {
    final EditableComboBox editor = new EditableComboBox(f,
      new ProxyComboBoxModel(this));
    bindDeleteKey(editor);
    return editor;
  }

  protected void bindDeleteKey(JComboBox<String> box)
  {
    TreeCellRendererBase.bindDeleteKey(box, index -> saveItems());
  }



  /**
  * Creates a model backed by the preferences node for the given key
  */
  public HistoryComboModel(String s)
  {
    this(preferencesFor(s));
  }
  public HistoryComboModel(Preferences prefs)
  {
    this.preferences = prefs;
    loadItems();
  }
  private void loadItems()
  {
    final Preferences pref = preferences;
    try {		
        String[] keys = pref.keys();
        for (String key : keys) {
            String uir = pref.get(key, null);
            if (uir != null && uir.length() > 0) {
                addElement(uir);
            }
        }
    } catch (BackingStoreException e) {
        e.printStackTrace();
    }
    setSelectedItem("");

  }
  public void addRecent(String text)
  {
    if (text == null || text.trim().isEmpty()) return;
    String selected = (String) getSelectedItem();
    int size = getSize();
    for (int i = 0; i < size; i++)
    {
      String item = getElementAt(i);
      if (text.equals(item))
      {
        // Removing an equal entry first keeps the list free of duplicates: [a, b, c] followed by
        // addRecent("b") becomes [b, a, c]. An eleventh entry pushes out the last one.
        removeElementAt(i);
        break;
      }
    }
    insertElementAt(text, 0);
    if (getSize() > MAX_SIZE)
    {
      removeElementAt(getSize() -1 );
    }
    setSelectedItem(selected);
    saveItems();
  }
  public void saveItems()
  {
    final Preferences pref = preferences;
    try {		
        pref.clear();
        int size = getSize();
        for (int i = 0; i < size; i++) {
            String uri = getElementAt(i);
            if (!uri.trim().isEmpty()) {
                // Keys are list positions and blank items are skipped, so [x, " ", y] stores "0"=x
                // and "2"=y. The clear above removes keys left over from a longer list.
                pref.put(String.valueOf(i), uri);
            }
        }
    } catch (BackingStoreException e) {
        e.printStackTrace();
    }
  }
}
