/*
 * Keeps a most-recent-first list of strings for a combo box and stores it in a Java Preferences
 * node. Models are cached per key in a static map, and each is backed by the child node named by
 * the key under the application's node. Loading fills the list from that node's values. addHistory
 * moves or inserts an entry at the top, drops the last entry once the size passes MAX_SIZE, and
 * rewrites the whole node. Rows deleted in the box from createComboBox are written back through
 * HistorySaver.
 */
package com.welneria.framework.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import com.welneria.framework.AppFramework;

public class HistoryComboBoxModel
    extends DefaultComboBoxModel
{
    public static final int MAX_SIZE = 10;

    /**
     * Shared by every caller of getInstance, so all boxes asking for the same key see one model;
     * after clearInstances the next lookup rebuilds the model from its stored node.
     */
    private static Map instances = new HashMap();

    public static HistoryComboBoxModel getInstance(String key)
    {
        HistoryComboBoxModel result = (HistoryComboBoxModel) instances.get(key);
        if (result == null)
        {
            result = new HistoryComboBoxModel(key);
            instances.put(key, result);
        }
        return result;
    }

    public static void clearInstances()
    {
        instances.clear();
    }

    /**
     * Uses the child node named key beneath the user-root node named after the application, and
     * loads its values at once.
     */
    public HistoryComboBoxModel(String key)
    {
        this(Preferences.userRoot().node(AppFramework.getInstance().getAppName()).node(key));
    }

    public JComboBox createComboBox()
    {
        // The box is given this model wrapped in a ListModelAdapter and is editable, so text can
        // be typed as well as picked; Delete removals are saved right away through HistorySaver.
        JComboBox result = new JComboBox(new ListModelAdapter(this));
        result.setEditable(true);
        DeleteKeyHandler.bindDeleteKey(result, new HistorySaver(this));
        return result;
    }

    private Preferences prefs;

    public HistoryComboBoxModel(Preferences prefs)
    {
        this.prefs = prefs;

        load();
    }

    private void load()
    {
        Preferences prefs = this.prefs;
        try
        {
            String[] keys = prefs.keys();
            for (String key : keys)
            {
                String value = prefs.get(key, null);
                // Blank values are skipped; values are added in the order keys() returns them.
                if (value != null && value.length() > 0)
                {
                    addElement(value);
                }
            }
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace();
        }

        // DefaultComboBoxModel selects the first element added to an empty model, so the selection
        // is reset to an empty string to leave the editor blank after loading.
        setSelectedItem("");
    }

    public void addHistory(String history)
    {
        if (history == null || history.trim().isEmpty())
            return;

        // Saved before the list changes, because removing or inserting entries can move the
        // model's selection; it is put back below.
        String selected = (String) getSelectedItem();

        int size = getSize();
        for (int i = 0; i < size; i++)
        {
            // Only the first equal entry is removed, so an existing string moves to the top
            // instead of appearing twice.
            if (history.equals(getElementAt(i)))
            {
                removeElementAt(i);
                break;
            }
        }

        insertElementAt(history, 0);

        // Example: with 10 entries, a new string makes 11 and the last one is dropped; re-adding
        // an existing string removes it first, so the size stays 10 and nothing is dropped.
        if (getSize() > MAX_SIZE)
        {
            removeElementAt(getSize() - 1);
        }

        setSelectedItem(selected);

        save();
    }

    public void save()
    {
        Preferences prefs = this.prefs;
        try
        {
            // The node is cleared first so keys left from a longer list don't survive; entries are
            // then stored under keys 0, 1, 2 and so on in list order.
            prefs.clear();

            int count = getSize();
            for (int i = 0; i < count; i++)
            {
                prefs.put(String.valueOf(i), (String) this.getElementAt(i));
            }
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace();
        }
    }
}
