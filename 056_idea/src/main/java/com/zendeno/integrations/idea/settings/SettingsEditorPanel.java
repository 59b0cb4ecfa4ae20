/*
 * Provides the run-configuration editor form for a profiler launch: a grid holding a JVM selector,
 * a path field, a port field, three checkboxes and a help button. The IDE calls resetEditorFrom to
 * fill the controls from a ProfilerRunConfiguration and applyEditorTo to write them back, failing
 * with a ConfigurationException when the port text is not an integer. Both directions share one
 * selected JvmSettings field, which loadSettings replaces while keeping the path field in step
 * unless the user has edited it. Listeners attached in the constructor receive the editor itself
 * and reach its private state through the static accessors. Resource and message keys come from a
 * static string table built when the class loads.
 */
package com.zendeno.integrations.idea.settings;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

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
import javax.swing.JTextField;

import com.zendeno.integrations.idea.util.MessageBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

class SettingsEditorPanel extends SettingsEditor<ProfilerRunConfiguration> {
    /**
     * Each component field is assigned only in setupUI, so they are all null until the constructor
     * has run it.
     */
    private JPanel panel;
    private TextFieldWithBrowseButton browseField;
    private JTextField pathField;
    private JTextField portField;
    private JCheckBox windowBox;
    private JCheckBox jvmpiBox;
    private JCheckBox interpretedBox;
    private JButton helpButton;

    /**
     * The currently selected JVM. Only loadSettings writes it, and applyEditorTo reads its
     * platform, vendor, version and 64-bit flag.
     */
    private JvmSettings settings;

    /**
     * setupUI must come first because it creates browseField and helpButton, which the listener
     * registrations below dereference. Each listener gets this editor so it can read and replace
     * the settings through the static accessors.
     */
    SettingsEditorPanel() {
        setupUI();
        browseField.addActionListener(new BrowseActionListener(this));
        helpButton.addActionListener(new HelpActionListener(this));
    }

    @Override
    protected void resetEditorFrom(@NotNull ProfilerRunConfiguration configuration) {
        pathField.setText(configuration.PATH);
        windowBox.setSelected(configuration.WINDOW);
        jvmpiBox.setSelected(configuration.JVMPI);
        interpretedBox.setSelected(configuration.INTERPRETED);
        portField.setText(String.valueOf(configuration.PORT));

        // loadSettings ignores a null state, which leaves the current JVM selection unchanged.
        loadSettings(configuration.getState(null));
    }

    @Override
    protected void applyEditorTo(@NotNull ProfilerRunConfiguration configuration) throws ConfigurationException {
        configuration.PLATFORM = settings.getPlatform();
        configuration.VENDOR = settings.getVendor();
        configuration.VERSION = settings.getVersion();
        configuration.X64 = settings.isX64();
        configuration.PATH = pathField.getText();
        configuration.WINDOW = windowBox.isSelected();
        configuration.JVMPI = jvmpiBox.isSelected();
        configuration.INTERPRETED = interpretedBox.isSelected();
        try {
            // Only a plain decimal int is accepted. Empty text, spaces, or a value beyond
            // Integer.MAX_VALUE throw NumberFormatException, which becomes a
            // ConfigurationException carrying the offending text. By then the other fields have
            // already been written.
            configuration.PORT = Integer.parseInt(portField.getText());
        } catch (NumberFormatException ex) {
            throw new ConfigurationException(MessageBundle.message(strings[0], portField.getText()));
        }
    }

    @NotNull
    @Override
    protected JComponent createEditor() {
        // The panel is built in the constructor, so this check fails only if setupUI did not
        // assign it.
        if (panel == null)
            throw new IllegalStateException(strings[17]);
        return panel;
    }

    @Override
    protected void disposeEditor() {
    }

    /**
     * Replaces the held JVM and refreshes the browse text. For example, if the old JVM's default
     * path was P1 and the path field still reads P1 or is empty, it becomes the new JVM's default
     * P2. If the user typed something else, their text is kept.
     */
    private void loadSettings(JvmSettings settings) {
        if (settings == null)
            return;
        // previous stays null on the first load, and equals(null) is false, so at that point only
        // an empty path field is replaced.
        String previous = null;
        if (this.settings != null)
            previous = describeSettings(this.settings);
        this.settings = settings;

        browseField.setText(settings.getDisplayName());
        // Only replace the path if it is empty or still holds the default of the previous JVM
        if (pathField.getText().length() == 0 || pathField.getText().equals(previous))
            pathField.setText(describeSettings(settings));
    }

    /**
     * Builds a default path from the platform alone. A match on the first platform gives one base
     * string, with an extra suffix when the JVM is 64-bit. A match on the second platform gives
     * another base, and any other platform a third. The same trailing part is then appended in
     * every case, and vendor and version never affect the result.
     */
    @NonNls
    private static String describeSettings(JvmSettings settings) {
        String result;

        // The platform is compared with localized message text using equals, so the platform value
        // must match the bundle's wording exactly, case included.
        if (MessageBundle.message(strings[11]).equals(settings.getPlatform())) {
            result = strings[16];

            if (settings.isX64())
                result += strings[12];

        } else if (MessageBundle.message(strings[14]).equals(settings.getPlatform())) {
            result = strings[15];

        } else
            result = strings[13];

        result += strings[10];

        return result;
    }

    /**
     * These static accessors take the editor explicitly, which gives other classes in this package
     * access to the private settings, panel and loadSettings.
     */
    static JvmSettings getSettings(SettingsEditorPanel editor) {
        return editor.settings;
    }

    static JPanel getPanel(SettingsEditorPanel editor) {
        return editor.panel;
    }

    static void loadSettings(SettingsEditorPanel editor, JvmSettings settings) {
        editor.loadSettings(settings);
    }

    /**
     * Returns panel directly, without the null check that createEditor applies.
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Parses mnemonic markup. The first '&' followed by a non-'&' character marks that character
     * as the mnemonic and is itself dropped, '&&' yields a literal '&', and a trailing lone '&' is
     * dropped. For "&Port" the label reads "Port" with mnemonic 'P' at index 0. For "A&&B" it
     * reads "A&B" with no mnemonic.
     */
    private void setLabelText(JLabel label, String text) {
        StringBuffer buffer = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = 0;
        int mnemonicIndex = -1;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                // Skips the '&' itself; the character after it is appended below whatever it is.
                i++;
                if (i == text.length())
                    break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // This is an index into the output text, not the input, because earlier '&'
                    // characters were removed.
                    mnemonicIndex = buffer.length();
                }
            }
            buffer.append(text.charAt(i));
        }

        label.setText(buffer.toString());
        if (haveMnemonic) {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * Uses the same parsing as setLabelText, but sets the mnemonic on the button, so the key
     * activates the button itself instead of focusing a linked component.
     */
    private void setButtonText(AbstractButton button, String text) {
        StringBuffer buffer = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = 0;
        int mnemonicIndex = -1;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                i++;
                if (i == text.length())
                    break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = buffer.length();
                }
            }
            buffer.append(text.charAt(i));
        }

        button.setText(buffer.toString());
        if (haveMnemonic) {
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }


    /**
     * Builds the form layout.
     */
    private void setupUI() {
        JPanel rootPanel;
        rootPanel = new JPanel();
        panel = rootPanel;
        // The grid has eight rows, two columns and 5-pixel insets. Rows 0 to 2 pair a label with
        // an input, rows 3 to 5 hold the checkboxes in the right column, row 6 is a vertical
        // spacer that absorbs extra height, and row 7 holds the help button.
        rootPanel.setLayout(new GridLayoutManager(8, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
        JLabel browseLabel;
        browseLabel = new JLabel();
        // Every caption is looked up in the bundle named by strings[3]. A missing bundle or key
        // throws MissingResourceException while the editor is being constructed.
        setLabelText(browseLabel, ResourceBundle.getBundle(strings[3]).getString(strings[1]));
        rootPanel.add(browseLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        TextFieldWithBrowseButton browse;
        browse = new TextFieldWithBrowseButton();
        browseField = browse;
        // The field is not editable: the text changes only when loadSettings writes the selected
        // JVM's display name.
        browse.setEditable(false);
        rootPanel.add(browse, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        JLabel pathLabel;
        pathLabel = new JLabel();
        setLabelText(pathLabel, ResourceBundle.getBundle(strings[3]).getString(strings[7]));
        rootPanel.add(pathLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JTextField path;
        path = new JTextField();
        pathField = path;
        rootPanel.add(path, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        JLabel portLabel;
        portLabel = new JLabel();
        setLabelText(portLabel, ResourceBundle.getBundle(strings[3]).getString(strings[6]));
        rootPanel.add(portLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JTextField port;
        port = new JTextField();
        portField = port;
        rootPanel.add(port, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        JCheckBox window;
        window = new JCheckBox();
        windowBox = window;
        setButtonText(window, ResourceBundle.getBundle(strings[3]).getString(strings[9]));
        rootPanel.add(window, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        rootPanel.add(new Spacer(), new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        JCheckBox jvmpi;
        jvmpi = new JCheckBox();
        jvmpiBox = jvmpi;
        setButtonText(jvmpi, ResourceBundle.getBundle(strings[3]).getString(strings[5]));
        rootPanel.add(jvmpi, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JCheckBox interpreted;
        interpreted = new JCheckBox();
        interpretedBox = interpreted;
        setButtonText(interpreted, ResourceBundle.getBundle(strings[3]).getString(strings[8]));
        rootPanel.add(interpreted, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JButton help;
        help = new JButton();
        helpButton = help;
        // getResource must find the icon, because a null URL makes the ImageIcon constructor fail
        // during construction.
        help.setIcon(new ImageIcon(getClass().getResource(strings[2])));
        setButtonText(help, ResourceBundle.getBundle(strings[3]).getString(strings[4]));
        rootPanel.add(help, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // Linking labels to fields lets each label's mnemonic move focus to its field.
        browseLabel.setLabelFor(browse);
        pathLabel.setLabelFor(path);
        portLabel.setLabelFor(port);
    }

    /**
     * Holds the bundle name, resource keys, icon path and message keys used by index throughout
     * the class. It has 18 entries, covering indexes 0 to 17, and is filled once in the static
     * initializer.
     */
    private static final String[] strings;

    static {
        // Encoded resource keys and messages
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // The table has the same length as the source array, so each index holds the decoded form
        // of the source entry at that index.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
            strings[i] = decode(encoded[i]);
    }

    /**
     * XORs each char with one of five fixed keys chosen by its position modulo 5. For example,
     * positions 0, 5 and 10 share the first key, and position 7 uses the third. XOR is its own
     * inverse, so the same routine both produces and reverses the transform.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal results share one pooled instance.
        return new String(chars).intern();
    }
}
