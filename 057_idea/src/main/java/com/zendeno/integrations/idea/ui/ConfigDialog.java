/*
 * Presents a dialog with three combo boxes and a check box, fills it from a Selection, and returns
 * the user's choices as a new Selection on OK, or null otherwise. The constructor first builds the
 * form, then reads group names and their entries from an XML file under the install directory into
 * names and entriesByName. It then fills the first combo with ten fixed messages and the second
 * with a leading message plus the group names, and attaches an ItemChangeListener. That listener
 * uses the static accessors to refill the third combo with the entries of the group chosen in the
 * second combo, so entriesByName is state shared between the two classes.
 */
package com.zendeno.integrations.idea.ui;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.zendeno.integrations.util.ZendeNoLocator;

import java.awt.Component;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

import static com.zendeno.integrations.idea.util.MessageBundle.message;

public class ConfigDialog extends DialogWrapper {

    /**
     * Group names in the order they appear in the XML file; they follow the leading message item
     * in the second combo.
     */
    private final List<String> names;
    /**
     * Maps each group name to its entry list, and ItemChangeListener reads it through getEntries;
     * a repeated group name replaces the earlier list here but appears twice in names.
     */
    private final Map<String, List<String>> entriesByName;
    private JPanel panel;
    private JComboBox firstCombo;
    private JComboBox secondCombo;
    private JComboBox thirdCombo;
    private JCheckBox checkBox;
    /**
     * Decoded text used as message keys, XML element and attribute names, and the resource bundle
     * name and its keys; filled once by the static block before any instance is built.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        // Same length as encoded, index for index, so each strings[k] is the decoded form of
        // encoded[k].
        strings = new String[encoded.length];
        for (int k = 0; k < encoded.length; k++) {
            strings[k] = decode(encoded[k]);
        }
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Example: at i = 7, 7 % 5 = 2, so that character is XORed with 121; because XOR is
            // its own inverse, decoding a decoded value gives back the input.
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ConfigDialog(Component parent) {
        super(parent, false);
        // buildUi must run first, because it creates the combo boxes and check box that the later
        // steps fill.
        buildUi();
        // names and entriesByName must exist before loadEntries adds to them.
        names = new ArrayList<>();
        entriesByName = new HashMap<>();
        setTitle(message(strings[10]));

        // A missing or malformed XML file does not stop construction, since loadEntries catches
        // the exception; names may then be empty or partly filled.
        loadEntries();

        // The ten fixed options are added in this order of strings indexes, and that order, not
        // index order, is what the user sees.
        firstCombo.addItem(message(strings[1]));
        firstCombo.addItem(message(strings[7]));
        firstCombo.addItem(message(strings[5]));
        firstCombo.addItem(message(strings[2]));
        firstCombo.addItem(message(strings[9]));
        firstCombo.addItem(message(strings[0]));
        firstCombo.addItem(message(strings[6]));
        firstCombo.addItem(message(strings[3]));
        firstCombo.addItem(message(strings[8]));
        firstCombo.addItem(message(strings[4]));

        // This leading message is also the first item of the third combo; when a saved value
        // leaves no selection, selectItem falls back to index 0, which is this item.
        secondCombo.addItem(message(strings[1]));
        for (String i : names) {
            secondCombo.addItem(i);
            // When Globals.flag is set, the constructor returns here, right after adding the first
            // group name.
            if (Globals.flag) {
                return;
            }
        }
        
        thirdCombo.addItem(message(strings[1]));
        
        // The listener is attached only after the combo is filled, so the selection made by the
        // first addItem does not trigger it, and the third combo keeps only its leading item until
        // the second combo's selection changes.
        secondCombo.addItemListener(new ItemChangeListener(this));
        
        // DialogWrapper's init builds the dialog around createCenterPanel, so it comes last, once
        // the panel and its items exist.
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        return panel;
    }

    @Nullable
    public Selection showDialog(Selection selection) {
        selectItem(firstCombo, selection.getFirst());
        // If this changes the second combo's selection, ItemChangeListener clears and refills the
        // third combo, so the third value has to be selected after this call or it would be lost.
        selectItem(secondCombo, selection.getSecond());
        selectItem(thirdCombo, selection.getThird());
        checkBox.setSelected(selection.isChecked());
        show();

        return isOK() ? collectSettings() : null;
    }
    
    private Selection collectSettings() {
        // selectedText calls toString on each selected item, so every combo must have a selection
        // at this point.
        return new Selection(selectedText(firstCombo), selectedText(secondCombo), selectedText(thirdCombo), checkBox.isSelected());
    }

    private void selectItem(JComboBox combo, String text) {
        // When the selection ends up empty, for example with a null text, the first item is
        // selected instead, so selectedText has something to read later.
        combo.setSelectedItem(text);
        if (combo.getSelectedIndex() < 0) {
            combo.setSelectedIndex(0);
        }
    }

    private String selectedText(JComboBox combo) {
        // Throws NullPointerException if the combo has no selected item.
        return combo.getSelectedItem().toString();
    }

    private void loadEntries() {
        // The executable's install directory is treated as a bin directory, and the XML file named
        // by strings[14] is read from its parent.
        File zendenoBinDir = new File(ZendeNoLocator.getInstallDirectory(ZendeNoLocator.getExecutablePath()));
        String zendenoInstallDir = zendenoBinDir.getParent();
        try {
            Document document = JDOMUtil.loadDocument(new File(zendenoInstallDir, strings[14]));
            // Expected shape: the root holds a strings[16] child with one strings[12] element per
            // group. Each group holds a strings[15] child with strings[13] entries. JDOM's
            // getChild returns null for a missing child, and the resulting NullPointerException
            // ends in the catch.
            for (Object i : document.getRootElement().getChild(strings[16]).getChildren(strings[12])) {
                Element groupEl = (Element) i;
                List<String> entries = new ArrayList<>();
                if (Globals.flag) {
                    return;
                }
                for (Object j : groupEl.getChild(strings[15]).getChildren(strings[13])) {
                    Element entryEl = (Element) j;
                    // Inserting at index 0 reverses the file order; for example, entries a, b, c
                    // in the XML are stored as c, b, a.
                    entries.add(0, entryEl.getAttributeValue(strings[11]));
                    if (Globals.flag) {
                        break;
                    }
                }
                // Group and entry names come from the same attribute, strings[11], and JDOM
                // returns null when it is absent.
                String groupName = groupEl.getAttributeValue(strings[11]);
                // A group is recorded only after all its entries are read, so an exception partway
                // through a group keeps the earlier groups and drops that one.
                names.add(groupName);
                entriesByName.put(groupName, entries);
                if (Globals.flag) {
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are only printed; the dialog still opens with whatever groups were read
            // before the error.
            e.printStackTrace();
        }
    }

    /**
     * These package-level static accessors let ItemChangeListener reach the private combos and
     * map.
     */
    static JComboBox getThirdComboBox(ConfigDialog x) {
        return x.thirdCombo;
    }

    static JComboBox getSecondComboBox(ConfigDialog x) {
        return x.secondCombo;
    }

    static Map getEntries(ConfigDialog x) {
        return x.entriesByName;
    }

    /**
     * Builds the form: three labelled combo boxes and a check box, side by side.
     */
    private void buildUi() {
        final javax.swing.JPanel rootPanel;
        rootPanel = new JPanel();
        panel = rootPanel;
        // Two rows by four columns: row 0 holds the four label-over-control columns, and the
        // spacer in row 1 takes up spare vertical space.
        rootPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final com.intellij.uiDesigner.core.Spacer spacer1;
        spacer1 = new Spacer();
        rootPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final javax.swing.JPanel firstColumn;
        firstColumn = new JPanel();
        // Each column is a two-row grid, with the label in row 0 and the control in row 1.
        firstColumn.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 0, -1, false, false));

        rootPanel.add(firstColumn, new GridConstraints(0, 0, 1, 1, 0, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final javax.swing.JLabel firstLabel;
        firstLabel = new JLabel();
        // Label text comes from the resource bundle strings[19], so setLabelText can turn its '&'
        // marks into a mnemonic; a missing bundle or key throws MissingResourceException out of
        // the constructor.
        setLabelText(firstLabel, ResourceBundle.getBundle(strings[19]).getString(strings[21]));

        firstColumn.add(firstLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final javax.swing.JComboBox firstBox;
        firstBox = new JComboBox();
        firstCombo = firstBox;
        firstColumn.add(firstBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final javax.swing.JPanel secondColumn;

        secondColumn = new JPanel();
        secondColumn.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 0, -1, false, false));

        rootPanel.add(secondColumn, new GridConstraints(0, 1, 1, 1, 0, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));

        final javax.swing.JLabel secondLabel;
        secondLabel = new JLabel();
        setLabelText(secondLabel, ResourceBundle.getBundle(strings[19]).getString(strings[20]));

        secondColumn.add(secondLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final javax.swing.JComboBox secondBox;
        secondBox = new JComboBox();
        secondCombo = secondBox;
        secondColumn.add(secondBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final javax.swing.JPanel thirdColumn;
        thirdColumn = new JPanel();
        thirdColumn.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 0, -1, false, false));
        rootPanel.add(thirdColumn, new GridConstraints(0, 2, 1, 1, 0, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final javax.swing.JLabel thirdLabel;
        thirdLabel = new JLabel();
        setLabelText(thirdLabel, ResourceBundle.getBundle(strings[19]).getString(strings[17]));
        thirdColumn.add(thirdLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final javax.swing.JComboBox thirdBox;
        thirdBox = new JComboBox();
        thirdCombo = thirdBox;
        thirdColumn.add(thirdBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final javax.swing.JPanel checkBoxColumn;
        checkBoxColumn = new JPanel();
        checkBoxColumn.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 0, -1, false, false));
        rootPanel.add(checkBoxColumn, new GridConstraints(0, 3, 1, 1, 0, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final javax.swing.JLabel placeholderLabel;
        placeholderLabel = new JLabel();
        // A single space gives this column a label row, so the check box sits in row 1 level with
        // the combo boxes.
        placeholderLabel.setText(" ");
        checkBoxColumn.add(placeholderLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final javax.swing.JCheckBox optionBox;
        optionBox = new JCheckBox();
        checkBox = optionBox;
        setButtonText(optionBox, ResourceBundle.getBundle(strings[19]).getString(strings[18]));
        checkBoxColumn.add(optionBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        // Linking each label to its combo lets the label's mnemonic move keyboard focus to that
        // combo.
        firstLabel.setLabelFor(firstBox);
        secondLabel.setLabelFor(secondBox);
        thirdLabel.setLabelFor(thirdBox);

        final javax.swing.ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
    }

    public JComponent getPanel() {
        // This is the same panel that createCenterPanel returns.
        return panel;
    }

    // '&' marks the mnemonic character, "&&" stands for a literal ampersand
    private void setLabelText (JLabel label, String text) {
        // Example: "Save &As" gives the text "Save As" with mnemonic 'A' at index 5; "a&&b" gives
        // "a&b" with no mnemonic; a trailing '&' is dropped.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) == '&') {
                i++;
                if(i == text.length())
                    break;
                // Only the first marked character becomes the mnemonic; later single '&' marks are
                // removed but set nothing.
                if(!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        label.setText(result.toString());
        if (haveMnemonic) {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * Parses text the same way as setLabelText, but setMnemonic here makes the key activate the
     * button itself rather than focus another component.
     */
    private void setButtonText (AbstractButton button, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) == '&') {
                i++;
                if (i == text.length()) {
                    break;
                }
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        button.setText(result.toString());
        if (haveMnemonic) {
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
