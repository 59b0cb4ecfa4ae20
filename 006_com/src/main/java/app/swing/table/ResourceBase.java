package app.swing.table;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A resource base creates buttons from localized
 * resource keys.
 */
public abstract class ResourceBase implements EditorEnvironment {

    /**
     * Creates a button for the given resource key. See
     * {@link #localize(String)} for the lookup.
     *
     * If the key is not localized, these keys (optionally with the
     * subkey .NAME) get default labels:
     *
     * OK_ACTION, CANCEL_ACTION, APPLY_ACTION, RESET_ACTION, QUERY_ACTION, HELP_ACTION
     *
     * @param key The resource key to look up to find the button label.
     */
    public JButton createButton(String key) {
        // A key counts as unlocalized when it ends with the looked-up text, for example when
        // localize returns the key itself.
        String value = localize(key);
        JButton button = new JButton(value);

        // Sets some special buttons to be default capable
        if (key.endsWith(value)) {
            // Both the bare key and the key with the ".NAME" subkey get the same default label.
            if ("OK_ACTION".equals(key) || "OK_ACTION.NAME".equals(key)) {
                button.setText("Ok");
                button.setMnemonic(KeyEvent.VK_O);
                // Only OK and Apply become default capable; Cancel gets a label but no mnemonic.
                button.setDefaultCapable(true);
            }
            if ("CANCEL_ACTION".equals(key) || "CANCEL_ACTION.NAME".equals(key)) {
                button.setText("Cancel");
            }
            if ("APPLY_ACTION".equals(key) || "APPLY_ACTION.NAME".equals(key)) {
                button.setText("Apply");
                button.setMnemonic(KeyEvent.VK_A);
                button.setDefaultCapable(true);
            }
            if ("RESET_ACTION".equals(key) || "RESET_ACTION.NAME".equals(key)) {
                button.setText("Reset");
                button.setMnemonic(KeyEvent.VK_R);
            }
            if ("QUERY_ACTION".equals(key) || "QUERY_ACTION.NAME".equals(key)) {
                button.setText("Query");
                button.setMnemonic(KeyEvent.VK_Q);
            }
            if ("HELP_ACTION".equals(key) || "HELP_ACTION.NAME".equals(key)) {
                button.setText("Help");
                button.setMnemonic(KeyEvent.VK_H);
            }
        }
        // The action command is always the key, not the shown label, so handlers match on the key.
        button.setActionCommand(key);
        return button;
    }

    /**
     * Returns null.
     *
     * @param key The internal action key.
     */
    public Action createAction(String key) {
        return null;
    }
}
