/*
 * Swing form for a profiler run configuration, laid out on a six-row grid: a JVM home field with a
 * folder chooser, three option checkboxes and an extra browse button. resetEditorFrom copies a
 * ProfilerRunSettings into the controls and applyEditorTo copies them back, so both must change
 * together when a field is added. Label and button texts come from a resource bundle. An ampersand
 * in them marks the mnemonic character, which setMnemonicLabel and setMnemonicButton strip from
 * the text and register.
 */
package com.zendeno.integrations.idea.jvm;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.zendeno.integrations.idea.util.MessageBundle;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

class RunConfigEditor extends SettingsEditor<ProfilerRunSettings> {

    // Masked bundle names, resource keys and paths, unmasked once at class load
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Built once by createComponents in the constructor and returned by both createEditor and
     * getPanel.
     */
    private JPanel panel;
    private TextFieldWithBrowseButton pathField;
    private JCheckBox windowCheckBox;
    private JCheckBox jvmpiCheckBox;
    private JCheckBox interpretedCheckBox;
    private JButton browseButton;

    RunConfigEditor() {
        // The components must exist before the listeners below are attached, or pathField and
        // browseButton would still be null.
        createComponents();
        String title = MessageBundle.message(STRINGS[8], new Object[0]);
        String description = MessageBundle.message(STRINGS[9]);
        // Allows choosing a single folder only, not files, jars or several entries.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(false, true, false, false, false, false);
        pathField.addBrowseFolderListener(title, description, null, descriptor);
        browseButton.addActionListener(new BrowseActionListener(this));
    }

    @Override
    protected void resetEditorFrom(ProfilerRunSettings profilerRunSettings) {
        // Passing null works because getState ignores its sdk argument. If JVM was blank, this
        // call also stores the home found from the project's modules into the settings.
        pathField.setText(profilerRunSettings.getState(null).getJavaHome());
        windowCheckBox.setSelected(profilerRunSettings.WINDOW);
        jvmpiCheckBox.setSelected(profilerRunSettings.JVMPI);
        interpretedCheckBox.setSelected(profilerRunSettings.INTERPRETED);
    }

    @Override
    protected void applyEditorTo(ProfilerRunSettings profilerRunSettings) throws ConfigurationException {
        // The text is stored as typed, including empty, and an empty value makes the next getState
        // search the module SDKs again.
        profilerRunSettings.JVM = pathField.getText();
        profilerRunSettings.WINDOW = windowCheckBox.isSelected();
        profilerRunSettings.JVMPI = jvmpiCheckBox.isSelected();
        profilerRunSettings.INTERPRETED = interpretedCheckBox.isSelected();
    }

    @NotNull
    protected JComponent createEditor() {
        return panel;
    }

    protected void disposeEditor() {
    }

    private void createComponents() {
        JLabel label1;
        panel = new JPanel();
        // Six rows by two columns with 5-pixel insets and default gaps. Column 0 holds only the
        // label and the spacer. Column 1 holds the path field, the checkboxes in rows 1 to 3 and
        // the browse button in row 5.
        panel.setLayout(new GridLayoutManager(6, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
        label1 = new JLabel();
        setMnemonicLabel(label1, ResourceBundle.getBundle(STRINGS[3]).getString(STRINGS[5]));
        panel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        pathField = new TextFieldWithBrowseButton();
        // Preferred width 150 with the height left to the layout; the field grows horizontally
        // with the dialog.
        panel.add(pathField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        windowCheckBox = new JCheckBox();
        setMnemonicButton(windowCheckBox, ResourceBundle.getBundle(STRINGS[3]).getString(STRINGS[4]));
        panel.add(windowCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // Vertical spacer in row 4 absorbs spare height between the checkboxes and the browse
        // button row.
        panel.add(new Spacer(), new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        jvmpiCheckBox = new JCheckBox();
        jvmpiCheckBox.setSelected(false);
        setMnemonicButton(jvmpiCheckBox, ResourceBundle.getBundle(STRINGS[3]).getString(STRINGS[1]));
        panel.add(jvmpiCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        interpretedCheckBox = new JCheckBox();
        setMnemonicButton(interpretedCheckBox, ResourceBundle.getBundle(STRINGS[3]).getString(STRINGS[2]));
        panel.add(interpretedCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        browseButton = new JButton();
        // The icon must be on the classpath, because getResource returns null otherwise and
        // ImageIcon then throws.
        browseButton.setIcon(new ImageIcon(getClass().getResource(STRINGS[6])));
        setMnemonicButton(browseButton, ResourceBundle.getBundle(STRINGS[3]).getString(STRINGS[7]));
        panel.add(browseButton, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // Ties the label's mnemonic to the path field, so pressing it moves focus there.
        label1.setLabelFor(pathField);
    }

    public JComponent getPanel() {
        return panel;
    }

    /**
     * Builds the display text by dropping each ampersand and keeping the character after it. The
     * first ampersand followed by a non-ampersand sets the mnemonic and its index in the stripped
     * text. A doubled ampersand yields one literal ampersand, and a trailing lone ampersand is
     * dropped. For example, "A&&B &C" gives "A&B C" with mnemonic 'C' at index 4.
     */
    private void setMnemonicLabel(JLabel label, String str) {
        String label2 = "";
        boolean set = false;
        char keyCode = 0;
        int keyCode2 = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '&') {
                i += 1;
                if (i == str.length()) {
                    break;
                }
                if (!set) {
                    if (str.charAt(i) != '&') {
                        set = true;
                        keyCode = str.charAt(i);
                        keyCode2 = label2.length();
                    }
                }
            }
            label2 += str.charAt(i);
        }
        label.setText(label2);
        if (set) {
            label.setDisplayedMnemonic(keyCode);
            label.setDisplayedMnemonicIndex(keyCode2);
        }
    }


    /**
     * Same parsing as setMnemonicLabel, applied to a button's text and mnemonic instead of a
     * label's.
     */
    private void setMnemonicButton(AbstractButton abstractButton, String str) {
        String str2 = "";
        boolean set = false;
        char keyCode = 0;
        int keyCode2 = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '&') {
                i += 1;
                if (i == str.length()) {
                    break;
                }
                if (!set) {
                    if (str.charAt(i) != '&') {
                        set = true;
                        keyCode = str.charAt(i);
                        keyCode2 = str2.length();
                    }
                }
            }
            str2 += str.charAt(i);
        }
        abstractButton.setText(str2);
        if (set) {
            // Given a char, setMnemonic turns a lowercase letter into its uppercase key code,
            // while the displayed index still points at the original character.
            abstractButton.setMnemonic(keyCode);
            abstractButton.setDisplayedMnemonicIndex(keyCode2);
        }
    }

    // Each character is XOR-masked with a value that repeats every five positions
    private static String decode(String encoded) {
        // Returns an interned copy of equal length and leaves the argument unchanged. Its mask
        // cycle differs from the one in ProfilerRunner, so strings prepared for one do not come
        // out the same through the other.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 118;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
