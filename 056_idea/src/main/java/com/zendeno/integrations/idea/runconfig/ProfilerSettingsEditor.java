/*
 * Swing editor for the profiler run settings, with three check boxes and a button. The constructor
 * builds the form in code and then attaches a listener to the button. resetEditorFrom copies a
 * state's WINDOW, JVMPI and INTERPRETED flags into the boxes, and applyEditorTo writes the boxes
 * back, so the two methods must stay matched field for field. Labels come from a resource bundle
 * and pass through setButtonText, which turns an ampersand marker into a mnemonic.
 */
package com.zendeno.integrations.idea.runconfig;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

class ProfilerSettingsEditor extends SettingsEditor<ProfilerRunConfigState>
{
    private JPanel rootPanel;
    private JCheckBox windowCheckBox;
    private JCheckBox jvmpiCheckBox;
    private JCheckBox interpretedCheckBox;
    private JButton iconButton;

    ProfilerSettingsEditor()
    {
        // Builds every component and assigns the fields; it must run before the next line, because
        // iconButton is still null until then.
        this.getName();
        iconButton.addActionListener(new IconButtonListener(this));
    }

    @Override
    protected void resetEditorFrom(ProfilerRunConfigState runConfigState)
    {
        this.windowCheckBox.setSelected(runConfigState.WINDOW);
        this.jvmpiCheckBox.setSelected(runConfigState.JVMPI);
        this.interpretedCheckBox.setSelected(runConfigState.INTERPRETED);
    }

    @Override
    protected void applyEditorTo(ProfilerRunConfigState runConfigState) throws ConfigurationException
    {
        runConfigState.WINDOW = this.windowCheckBox.isSelected();
        runConfigState.JVMPI = this.jvmpiCheckBox.isSelected();
        runConfigState.INTERPRETED = this.interpretedCheckBox.isSelected();
    }

    @NotNull
    @Override
    protected JComponent createEditor()
    {
        // Returns the panel already built in the constructor, so repeated calls hand back the same
        // component rather than a new form.
        return this.getRootPanel();
    }

    @Override
    protected void disposeEditor()
    {}

    // Resource bundle name, message keys and icon path used to build the form
    private static final String[] bundleKeys = {"", "", "", "", "", "", ""};

    private void getName()
    {
        rootPanel = new JPanel();
        // Five rows in one column with 5 pixel margins: rows 0 to 2 hold the check boxes, row 3 is
        // a spacer that takes the spare height, and row 4 holds the button.
        rootPanel.setLayout(new GridLayoutManager(5, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        windowCheckBox = new JCheckBox();
        // bundleKeys[4] is the bundle name for every label, the other indices pick the message
        // key, and bundleKeys[6] is the icon resource path.
        this.setButtonText(windowCheckBox, ResourceBundle.getBundle(bundleKeys[4]).getString(bundleKeys[2]));
        windowCheckBox.setSelected(false);
        rootPanel.add(windowCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        rootPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        jvmpiCheckBox = new JCheckBox();
        this.setButtonText(jvmpiCheckBox, ResourceBundle.getBundle(bundleKeys[4]).getString(bundleKeys[5]));
        jvmpiCheckBox.setSelected(false);
        rootPanel.add(jvmpiCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        interpretedCheckBox = new JCheckBox();
        this.setButtonText(interpretedCheckBox, ResourceBundle.getBundle(bundleKeys[4]).getString(bundleKeys[3]));
        rootPanel.add(interpretedCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        iconButton = new JButton();
        this.setButtonText(iconButton, ResourceBundle.getBundle(bundleKeys[4]).getString(bundleKeys[1]));
        iconButton.setIcon(new ImageIcon(getClass().getResource(bundleKeys[6])));
        rootPanel.add(iconButton, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent getRootPanel()
    {
        return rootPanel;
    }

    /**
     * Strips a mnemonic marker from a label: "&Open" becomes "Open" with mnemonic 'O' at index 0,
     * while "A&&B" becomes "A&B" with no mnemonic.
     */
    private void setButtonText(final AbstractButton button, final String buttonTitle)
    {
        final StringBuffer realTitle = new StringBuffer();
        char mnemoric = 0;
        int mnemIndex = -1;
        boolean markFound = false;
        
        for(int i = 0; i < buttonTitle.length(); i++)
        {
            char c = buttonTitle.charAt(i);
            if(c == '&')
            {
                // Skips the ampersand itself; a lone ampersand at the very end is dropped and ends
                // the scan.
                i++;
                if(i == buttonTitle.length())
                {
                    break;
                }
                // Only the first single ampersand sets the mnemonic; any later one is dropped, but
                // the character after it is still kept.
                if(!markFound && buttonTitle.charAt(i) != '&')
                {
                    markFound = true;
                    mnemoric = buttonTitle.charAt(i);
                    // This is an index into the stripped text, which is shorter than the input by
                    // the number of ampersands skipped so far.
                    mnemIndex = realTitle.length();
                }
            }
            realTitle.append(buttonTitle.charAt(i));
        }
        button.setText(realTitle.toString());
        // Without a marker, the button's mnemonic settings are left untouched.
        if(markFound)
        {
            button.setMnemonic(mnemoric);
            button.setDisplayedMnemonicIndex(mnemIndex);
        }
    }
}
