/*
 * Keeps the third combo of a ConfigDialog in step with its second combo: on each item event it
 * clears the third combo, adds a leading message item, and then appends the entries the dialog's
 * map holds for the selected group name.
 */
package com.zendeno.integrations.idea.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import static com.zendeno.integrations.idea.util.MessageBundle.message;

class ItemChangeListener implements ItemListener {
    
    /**
     * The dialog whose combos and entry map are reached through ConfigDialog's static accessors.
     */
    final ConfigDialog dialog;

    /**
     * Decoded once, then used as the message key for the third combo's leading item.
     */
    private static final String strings = decode("");

    // XORs each character with a key that repeats every five characters
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ItemChangeListener(ConfigDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A JComboBox fires both a deselect and a select event per change, so this runs twice;
        // clearing first makes both runs produce the same items.
        ConfigDialog.getThirdComboBox(dialog).removeAllItems();
        ConfigDialog.getThirdComboBox(dialog).addItem(message(strings));
        Object selSecond = ConfigDialog.getSecondComboBox(dialog).getSelectedItem();
        if (selSecond != null) {
            // A selected item with no map entry, such as the leading message item, leaves only the
            // leading item in the third combo.
            List entries = (List) ConfigDialog.getEntries(dialog).get(selSecond.toString());
            if (entries != null) {
                // Entries keep the order loadEntries stored them in, which is the reverse of the
                // file order.
                for (Object i : entries) {
                    String entry = (String) i;
                    ConfigDialog.getThirdComboBox(dialog).addItem(entry);
                    // When Globals.flag is set, only the first entry is added.
                    if (Globals.flag) {
                        break;
                    }
                }
            }
        }
    }
}
