package com.welneria.framework.gui;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import com.welneria.framework.Application;

/**
 * Combo box model for storing a history of entered values.
 * <p>
 * 
 * The values are stored in a user preferences node below the path
 * from {@link Application#getPreferenceRootPath()}.
 *
 */
public class HistoryComboBoxModel extends DefaultComboBoxModel<String>
{
  /**
   * Older entries beyond this count are dropped when a new value is added.
   */
  public static final int MAX_HISTORY_SIZE = 10;
  
  /**
   * One shared model per field name, so every combo box for a field sees the same history; the map
   * is not synchronized.
   */
  private static Map<String, HistoryComboBoxModel> MODELS = new HashMap<String, HistoryComboBoxModel>();
  
  /**
   * Return the cached model for the passed field name, creating it if needed.
   */
  public static HistoryComboBoxModel getInstance(String field)
  {
    // The constructor opens the preferences node, so the first request for a field touches the
    // backing store.
    return MODELS.computeIfAbsent(field, HistoryComboBoxModel::new);
  }
  
  /**
   * Clear out the created history collections.
   */
  public static void clearInstances()
  {
      MODELS.clear();
  }
  
  private Preferences preferences;
  private boolean suppressEvents;

  /**
   * Open a preferences node for holding combo box history of a given name.
   */
  public HistoryComboBoxModel(String field)
  {
    this(openPreferences(field));
  }

  /**
   * Open a preferences node for the passed field name.  The node will be first
   * accessed with the given name (which could throw an {@link IllegalArgumentException}). 
   * If this is the case, the name of the node is changed to the MD5 hash (base 64 encoded)
   * of the passed field name.
   */
  private static Preferences openPreferences(String field)
  {
    // The preferences API rejects node names that are too long, so an MD5 hash is used as fallback
    
    // Open standard user preferences 
    Preferences root = Preferences.userRoot().node(Application.getInstance().getPreferenceRootPath());
    
    // Read the node if existing, namely if the old naming convention had been used
    Preferences oldPresentNode = findNode(field, root);

    // Assigned in both branches below; a failing fallback throws the original exception instead.
    Preferences fieldPreferences;
    try
    {
      // Use the new naming convention to open a node
      fieldPreferences = root.node("history").node(field);

      // If the old naming convention for a node was found, migrate to the
      //  newly opened node
      if (oldPresentNode != null)
      {
        try
        {
          // Values are copied into the new node; the old node is kept, so the copy runs again on
          // every open.
          for (String key : oldPresentNode.keys())
          {
            String value = oldPresentNode.get(key, null);
            if (value != null)
            {
              fieldPreferences.put(key, value);
            }
          }

          fieldPreferences.flush();
        }
        catch (BackingStoreException e)
        {
          e.printStackTrace();
        }
      }
    }
    catch (IllegalArgumentException e)
    {
      // If the new naming convention fails, it might be for too long of a name,
      //  so use an MD5 hash of the field below the root node
      try
      {
        // MD5 gives a fixed-length name; '/' from Base64 would be read as a path separator, so it
        // is replaced with '_'.
        fieldPreferences = root.node("md_" + Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("MD5").digest(field.getBytes(StandardCharsets.UTF_8))).replace('/', '_'));
      }
      catch (NoSuchAlgorithmException e1)
      {
        e1.printStackTrace();
        
        // No fallback left, so rethrow
        throw e;
      }
    }
    
    return fieldPreferences;
  }
  
  /**
   * Return the node if it exists under the passed preferences.
   */
  private static Preferences findNode(String fieldName, Preferences userRoot)
  {
    try
    {
      if (!userRoot.nodeExists(fieldName))
      {
        return null;
      }
      else
      {
        return userRoot.node(fieldName);
      }
    }
    catch (BackingStoreException e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * Convenience method to create an editable combo box with this backing model, that has
   * the delete key handling.
   * @return The created combo box.
   */
  public JComboBox<String> createComboBox()
  {
    // The forwarding model lets each combo box keep its own selection while the history list is
    // shared.
    JComboBox<String> comboBox = new JComboBox<String>(new ForwardingComboBoxModel<String>(this));
    
    comboBox.setEditable(true);
    installDeleteKey(comboBox);
    
    return comboBox;
  }

  /**
   * Install support for deleting a combo box history item and saving.
   */
  public void installDeleteKey(JComboBox<String> comboBox)
  {
    // Saves the whole history after a deletion so the removal is persisted.
    ItemDeletingKeyAdapter.install(comboBox, index -> saveHistory());
  }
  
  /**
   * Create a model backed by the passed preferences node.
   */
  public HistoryComboBoxModel(Preferences preferences)
  {
    this.preferences = preferences;
    loadHistory();
  }
  
  /**
   * Load the history from the preferences node into the combo box model.
   */
  private void loadHistory()
  {
    Preferences prefs = preferences;

    try
    {
      // Load history items, stored under the keys 0..n
      String[] keys = prefs.keys();
      // Keys are read in the order the preferences store returns them, which does not have to be
      // numeric order.
      for (String key : keys)
      {
        String value = prefs.get(key, null);
        // Blank stored values are skipped when loading.
        if (value != null && !value.isEmpty())
        {
          addElement(value);
        }
      }
    }
    catch (BackingStoreException e)
    {
      e.printStackTrace();
    }
    
    // Default to an empty selection
    setSelectedItem("");
  }
  
  /**
   * Add a value to the front of the history and save the history.
   */
  public void addToHistory(String value)
  {
    if (value == null || value.trim().isEmpty())
    {
      // Ignore null or empty values
      return;
    }

    // Don't send out the events caused by add/remove to combo box list data listeners 
    suppressEvents = true;
    try
    {
      // Kept so inserting at the front does not change the user's current selection.
      String currentSelection = (String)getSelectedItem();
      
      // Add in the new value
      insertElementAt(value, 0);
      
      // Remove any duplicates
      int size = getSize();
      // The limit comes from the size after insertion, and at most one earlier copy is removed
      // since history holds no duplicates.
      for (int i = 1; i < size; i++)
      {
        if (value.equals(getElementAt(i)))
        {
          removeElementAt(i);
          break;
        }
      }
      
      // Trim the size past the max
      if (getSize() > MAX_HISTORY_SIZE)
      {
        removeElementAt(getSize() - 1);
      }
      
      // Update the selected item
      setSelectedItem(currentSelection);

      // Save any changes
      saveHistory();
    }
    finally
    {
      // Cleared in finally so an exception does not leave list events suppressed for good.
      suppressEvents = false;
    }
  }
  
  /* (non-Javadoc)
   * @see javax.swing.DefaultComboBoxModel#fireIntervalAdded(java.lang.Object, int, int)
   */
  @Override
  protected void fireIntervalAdded(Object source, int index0, int index1)
  {
    // While adding to the history, list listeners get no per-item events for the insert, duplicate
    // removal and trim.
    if (!suppressEvents)
    {
      super.fireIntervalAdded(source, index0, index1);
    }
  }

  /* (non-Javadoc)
   * @see javax.swing.DefaultComboBoxModel#fireIntervalRemoved(java.lang.Object, int, int)
   */
  @Override
  protected void fireIntervalRemoved(Object source, int index0, int index1)
  {
    if (!suppressEvents)
    {
      super.fireIntervalRemoved(source, index0, index1);
    }
  }

  /**
   * Save the model's elements to the preferences node.
   */
  public void saveHistory()
  {
    Preferences prefs = preferences;

    try
    {
      // Clear the preferences, so old values do not hang around
      prefs.clear();
      
      // Save the values indexed by numeric ordinals
      int size = getSize();
      for (int i = 0; i < size; i++)
      {
        String value = getElementAt(i);
        if (!value.trim().isEmpty())
        {
          // Keys are the list positions; skipping blank values leaves gaps in the numbering.
          prefs.put(String.valueOf(i), value);
        }
      }
    }
    catch (BackingStoreException e)
    {
      e.printStackTrace();
    }
  }
}
