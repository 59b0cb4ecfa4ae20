package com.sylanex.widgets;

import com.welneria.framework.AppContext;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Represents possibly-editable list of past selections made using a combobox.
 * List is restored from user preference settings and persisted there as well.
 */
public class PreferredHistoryModel extends DefaultComboBoxModel {
    public static final int MAX_ITEMS = 10;
    /**
     * Not synchronized, so getOrCreate must stay on one thread such as the EDT.
     */
    private static Map<String, PreferredHistoryModel> instances =
            new HashMap<String, PreferredHistoryModel>();
    private Preferences prefs;

    /**
     * @param key id of the history model to obtain.
     * @return the shared model for the key, created on first use.
     */
    public static PreferredHistoryModel getOrCreate(String key) {
        PreferredHistoryModel model = instances.get(key);
        if ( model == null ) {
            model = new PreferredHistoryModel(key);
            instances.put(key, model);
        }
        return model;
    }

    /**
     * Clears the current model pool.
     */
    public static void clearInstances() {
        instances.clear();
    }

    public PreferredHistoryModel(String key) {
        // Stored under the application's preferences node, one child node per key.
        this(Preferences.userRoot().node(AppContext.getInstance().getPreferenceRootPath()).node(key));
    }

    /**
     * Builds a combobox initialized to the given history component.
     *
     * @return combobox using this instance as its model
     */
    public JComboBox createComboBox() {
        // Create a proxy so that JComboBox can maintain a decoupled selected
        // item property.
        ProxyComboBoxModel proxyModel = new ProxyComboBoxModel(this);

        JComboBox cb = new JComboBox(proxyModel);
        cb.setEditable(true);

        ComboBoxUtils.attachToComboBox(
                cb, new ComboBoxUtils.RemovalListener() {
                    @Override
                    public void onRemove(int idx) {
                        // Persist the list when an entry is removed with Delete.
                        PreferredHistoryModel.this.saveToPreferences();
                    }
                }
        );

        return cb;
    }

    public PreferredHistoryModel(Preferences prefs) {
        this.prefs = prefs;
        loadFromPreferences();
    }

    private void loadFromPreferences() {
        Preferences prefs = this.prefs;

        try {
            // Keys come back in backing-store order, which need not match the numeric order
            // saveToPreferences wrote.
            String[] keys = prefs.keys();
            for (String key : keys) {
                String item = prefs.get(key, null);

                // Add each non-empty stored entry.
                if (item != null && item.length() > 0 ) {
                    addElement(item);
                }
            }
        } catch ( BackingStoreException e ) {
            e.printStackTrace();
        }

        // Start with a blank selection.
        setSelectedItem("");
    }

    /**
     * Adds the next recent item and writes all items to preferences.
     *
     * @param recent
     */
    public void addRecent(String recent) {
        // Blank or whitespace-only entries are ignored and nothing is saved.
        if ( recent == null || recent.trim().isEmpty() ) return;
        String selItem = (String)getSelectedItem();

        // Ensure new item is at front of combobox.
        int n, max = getSize();
        // At most one earlier copy is removed, so the list holds each value once when entries were
        // added only through addRecent.
        for ( n = 0; n < max; ++n ) {
            // If item already exists, remove from old pos.
            if ( recent.equals(getElementAt(n)) ) {
                removeElementAt(n);
                break;
            }
        }

        insertElementAt(recent, 0);

        // Cap size, removing oldest when needed.
        if ( getSize() > MAX_ITEMS ) {
            // Removes only one item; the size was at most MAX_ITEMS before the insert.
            removeElementAt(getSize() - 1);
        }

        // Restored because removing and inserting elements can change the selection.
        setSelectedItem(selItem);
        saveToPreferences();
    }

    public void saveToPreferences() {
        Preferences prefs = this.prefs;
        try {
            // Cleared first so stale index keys from a longer earlier list do not survive.
            prefs.clear();
            for ( int n = 0, size = getSize(); n < size; ++n ) {
                String item = (String)getElementAt(n);

                // Save using index as the key.
                prefs.put(String.valueOf(n), item);
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }
}
