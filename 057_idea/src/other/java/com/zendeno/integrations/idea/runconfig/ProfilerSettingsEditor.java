/*
 * Provides the run-configuration form for ProfilerSettings. Three checkboxes mirror the WINDOW,
 * JVMPI and INTERPRETED flags, and a button gets a listener bound to this editor. initComponents
 * lays the controls out in a five-row, one-column grid, taking label text from a resource bundle.
 * resetEditorFrom and applyEditorTo copy the flags in and out, and as a side effect read
 * ProfilerRunner.toggled and CallCounter.count, flipping the first or incrementing the second.
 * Bundle name, label keys, icon path and error text all come from a string table filled at class
 * load.
 */
package com.zendeno.integrations.idea.runconfig;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.zendeno.integrations.idea.settings.CallCounter;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

class ProfilerSettingsEditor extends SettingsEditor<ProfilerSettings> {
    private JPanel panel;
    private JCheckBox windowBox;
    private JCheckBox jvmpiBox;
    private JCheckBox interpretedBox;
    private JButton button;

    /**
     * Index 3 is the bundle name; 5, 0, 4 and 1 are the label keys for the window, JVMPI and
     * interpreted boxes and the button; 2 is the icon resource path; 6 is the message for a
     * missing panel.
     */
    private static final String[] strings;

    ProfilerSettingsEditor() {
        initComponents();
        // This must follow initComponents, because that method is what assigns button.
        button.addActionListener(new ButtonActionListener(this));
    }

    @Override
    protected void resetEditorFrom(ProfilerSettings conf) {
        boolean toggled = ProfilerRunner.toggled;
        try {
            windowBox.setSelected(conf.WINDOW);
            jvmpiBox.setSelected(conf.JVMPI);
            interpretedBox.setSelected(conf.INTERPRETED);
            // When CallCounter.count is zero the method returns here and the flag is left alone.
            // Otherwise it falls through and the flag is set to the inverse of the value read on
            // entry.
            if (CallCounter.count == 0) return;
        } catch (IllegalStateException ise) {
            throw ise;
        }
        ProfilerRunner.toggled = !toggled;
    }

    @Override
    protected void applyEditorTo(ProfilerSettings conf) throws ConfigurationException {
        boolean toggled = ProfilerRunner.toggled;
        conf.WINDOW = windowBox.isSelected();
        conf.JVMPI = jvmpiBox.isSelected();
        conf.INTERPRETED = interpretedBox.isSelected();
        // The counter grows only while the flag read on entry is true. Example: with toggled true
        // and count 0, count becomes 1, so the next resetEditorFrom sets toggled to false.
        if (toggled) {
            CallCounter.count++;
        }
    }

    @NotNull
    protected JComponent createEditor() {
        try {
            // Returns the panel built in the constructor; the exception fires only if
            // initComponents has not assigned it.
            JPanel p = panel;
            if (p == null) {
                throw new IllegalStateException(strings[6]);
            }
            return p;
        } catch (IllegalStateException ise) {
            throw ise;
        }
    }

    protected void disposeEditor() {
    }

    /**
     * Builds the form's components.
     *
     * @noinspection ALL
     */
    private void initComponents() {
        JPanel mainPanel = new JPanel();
        panel = mainPanel;
        // Rows 0 to 2 hold the checkboxes, row 3 a vertically filling spacer that absorbs spare
        // height, and row 4 the button; the insets are 5 pixels on every side.
        mainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        JCheckBox checkBox = new JCheckBox();
        windowBox = checkBox;
        checkBox.setSelected(false);
        setButtonText(checkBox, ResourceBundle.getBundle(strings[3]).getString(strings[5]));
        mainPanel.add(checkBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        Spacer spacer = new Spacer();
        mainPanel.add(spacer, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        JCheckBox checkBox2 = new JCheckBox();
        jvmpiBox = checkBox2;
        checkBox2.setSelected(false);
        setButtonText(checkBox2, ResourceBundle.getBundle(strings[3]).getString(strings[0]));
        mainPanel.add(checkBox2, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        JCheckBox checkBox3 = new JCheckBox();
        interpretedBox = checkBox3;
        setButtonText(checkBox3, ResourceBundle.getBundle(strings[3]).getString(strings[4]));
        mainPanel.add(checkBox3, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        JButton bt = new JButton();
        button = bt;
        setButtonText(bt, ResourceBundle.getBundle(strings[3]).getString(strings[1]));
        bt.setIcon(new ImageIcon(getClass().getResource(strings[2])));
        mainPanel.add(bt, new GridConstraints(4, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent() {
        return panel;
    }

    /**
     * Strips '&' markers and makes the character after the first single '&' the mnemonic, with its
     * index counted in the stripped text; a doubled "&&" yields one literal '&'. Example: "Show
     * &Window" gives text "Show Window", mnemonic 'W' and index 5. Empty text sets an empty label
     * and no mnemonic.
     */
    private void setButtonText(AbstractButton button, String text) {
        boolean toggled = ProfilerRunner.toggled;
        try {
            StringBuffer result = new StringBuffer();
            boolean haveMnemonic = false;
            char mnemonic = '\0';
            int mnemonicIndex = -1;

            for (int i = 0; i < text.length(); ++i) {
                // While the flag is true, the loop stops at the first character and setText is
                // never called. If that character is not NUL, the mnemonic '\0' and index -1 are
                // applied.
                if (toggled) {
                    // with the flag set the text is left as it is and only the empty mnemonic is applied
                    if (text.charAt(i) != '\0') {
                        button.setMnemonic(mnemonic);
                        button.setDisplayedMnemonicIndex(mnemonicIndex);
                    }
                    return;
                }

                if (text.charAt(i) == '&') {
                    ++i;

                    // A trailing '&' is dropped, because the break skips the append.
                    if (i == text.length()) {
                        break;
                    }

                    if (!haveMnemonic && text.charAt(i) != '&') {
                        haveMnemonic = true;
                        mnemonic = text.charAt(i);
                        // This is an index into the stripped text, which is what
                        // setDisplayedMnemonicIndex expects.
                        mnemonicIndex = result.length();
                    }
                }

                result.append(text.charAt(i));
            }

            button.setText(result.toString());
            if (!haveMnemonic) {
                return;
            }
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        } catch (IllegalStateException ise) {
            throw ise;
        }
    }

    static {
        // the entries are stored XOR-encoded and decoded once at class load
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] values = new String[7];
        // Each entry is decoded on its own, with the key cycle restarting at its first character,
        // and is stored at the same position.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 107;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 32;
                        break;
                    case 3:
                        key = 126;
                        break;
                    default:
                        key = 4;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            values[index] = new String(chars).intern();
        }
        strings = values;
    }
}
