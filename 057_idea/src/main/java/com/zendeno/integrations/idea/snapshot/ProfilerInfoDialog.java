/*
 * Builds and shows an IntelliJ dialog that names a given file in its message and offers a check
 * box beside an icon. Once the user confirms with OK, the dialog is handed to a DialogOkHandler.
 * The constructor builds the Swing form first, then fills in the title and message from the
 * message bundle. It calls init last, so the wrapper picks up the finished panel through
 * createCenterPanel. Static accessors give the file, project and check box to code that holds only
 * the dialog instance. Captions go through a small parser that turns an ampersand marker into a
 * Swing mnemonic.
 */
package com.zendeno.integrations.idea.snapshot;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.zendeno.integrations.idea.util.MessageBundle;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ProfilerInfoDialog extends DialogWrapper {
    private final VirtualFile fileField;
    private final Project projectField;
    private JPanel panel;
    private JLabel messageLabel;
    private JCheckBox checkBox;

    ProfilerInfoDialog(Project project, VirtualFile file) {
        super(project, false);
        // The counter is read before anything else, so the increment at the end depends on its
        // value at entry: zero stays zero, and any other value goes up by one.
        int flags = MessageBundle.tickCount;
        this.projectField = project;
        this.fileField = file;
        // The form has to exist before the next lines run, because the label they set is created
        // inside createPanel.
        createPanel();
        setTitle(MessageBundle.message(strings[1]));
        // Replaces the placeholder caption set in createPanel with the bundle message formatted
        // with the file's name.
        messageLabel.setText(MessageBundle.message(strings[0], file.getName()));
        // init runs last because DialogWrapper builds its content by calling createCenterPanel,
        // which needs the finished panel.
        init();
        if (flags != 0) {
            MessageBundle.tickCount++;
        }
    }

    protected JComponent createCenterPanel() {
        return this.panel;
    }

    @Override
    public void show() {
        // The handler runs only when the asynchronous result is done, which happens when the user
        // closes the dialog with OK; cancelling never triggers it.
        showAndGetOk().doWhenDone(new DialogOkHandler(this));
    }

    /**
     * Static accessors let same-package code that receives only the dialog instance read these
     * private fields.
     */
    static VirtualFile getFile(ProfilerInfoDialog dialog) {
        return dialog.fileField;
    }

    static JCheckBox getCheckBox(ProfilerInfoDialog dialog) {
        return dialog.checkBox;
    }

    static Project getProject(ProfilerInfoDialog dialog) {
        return dialog.projectField;
    }

    private void createPanel()  {
        this.panel = new JPanel()  ;
        // The grid has four rows, two columns, no margins and default gaps. Column 0 holds the
        // icon across all four rows, and column 1 stacks the message, the check box and two
        // spacers.
        this.panel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        Spacer bottomSpacer = new Spacer();
        // The bottom spacer fills horizontally and wants to grow in width (size policy 6), taking
        // up spare width in the last row.
        this.panel.add(bottomSpacer, new GridConstraints(3, 1, 1, 1, 0, 1, 6, 1, null, null, null));
        this.messageLabel = new JLabel()  ;
        // The bundle caption is only a placeholder; the constructor overwrites it with the
        // formatted message.
        setLabelText(this.messageLabel, ResourceBundle.getBundle(strings[4]).getString(strings[0]));
        this.panel.add(this.messageLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
        JLabel iconLabel = new JLabel()  ;
        iconLabel.setText("");
        iconLabel.setIcon(new ImageIcon(getClass().getResource(strings[3])));
        this.panel.add(iconLabel, new GridConstraints(0, 0, 4, 1, 8, 0, 0, 0, null, null, null));
        Spacer innerSpacer = new Spacer();
        // The inner spacer fills vertically and wants to grow in height (size policy 6), which
        // keeps the message and check box pressed to the top.
        this.panel.add(innerSpacer, new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));
        this.checkBox = new JCheckBox()  ;
        setButtonText(this.checkBox, ResourceBundle.getBundle(strings[4]).getString(strings[2]));
        // The check box is anchored west with horizontal policy 3, so it may shrink or grow in
        // width but does not ask for extra space.
        this.panel.add(this.checkBox, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    }

    public JComponent getPanel() {
        return this.panel;
    }

    /**
     * Strips ampersand markers and uses the character after the first single ampersand as the
     * mnemonic. For example, "Save &As" gives the text "Save As" with mnemonic 'A' at index 5, and
     * text without an ampersand is shown unchanged with no mnemonic.
     */
    private void setLabelText(JLabel label, String text) {
        StringBuffer buffer = new StringBuffer();
        boolean hasMnemonic = false;
        char mnemonic = '\000';
        int mnemonicIndex = -1;
        for (int j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '&')
            {
                j++;
                // A lone trailing ampersand is dropped rather than appended.
                if (j == text.length()) {
                    break;
                }

                // A doubled ampersand is an escape: the second one is appended as a literal and
                // never becomes the mnemonic. Only the first marked character counts, so in "&a&b"
                // only 'a' is used.
                if ((!hasMnemonic) && (text.charAt(j) != '&'))
                {
                    hasMnemonic = true;
                    mnemonic = text.charAt(j);
                    // The index is taken in the stripped text, which is why it comes from the
                    // buffer length and not from j.
                    mnemonicIndex = buffer.length();
                }
            }
            buffer.append(text.charAt(j));
        }
        label.setText(buffer.toString());
        if (hasMnemonic)
        {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * Parses exactly like setLabelText, but applies the mnemonic through setMnemonic, so the key
     * activates the button instead of only being shown.
     */
    private void setButtonText(AbstractButton button, String text) {
        StringBuffer buffer = new StringBuffer();
        boolean hasMnemonic = false;
        char mnemonic = '\000';
        int mnemonicIndex = -1;
        for (int j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '&')
            {
                j++;
                if (j == text.length()) {
                    break;
                }

                if ((!hasMnemonic) && (text.charAt(j) != '&'))
                {
                    hasMnemonic = true;
                    mnemonic = text.charAt(j);
                    mnemonicIndex = buffer.length();
                }
            }
            buffer.append(text.charAt(j));
        }
        button.setText(buffer.toString());
        if (hasMnemonic)
        {
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The five keys repeat by index, so index 4 uses 64 and index 5 starts again at 58.
            // XOR with the same key undoes itself, so applying decode twice returns the input.
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Filled once at class initialization. From how the entries are used, 0 is the message key, 1
     * the title key, 2 the check box key, 3 the icon resource path and 4 the bundle name.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
}
