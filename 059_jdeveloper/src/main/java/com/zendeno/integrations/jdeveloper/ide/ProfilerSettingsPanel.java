/*
 * Edits the add-in's ZendeNo settings: the constructor builds the Swing controls once, onEntry
 * copies values from a ZendeNoSettings object into them, and onExit writes the controls back into
 * that same kind of object. Both methods find the settings under the "zendeno.settings" key of the
 * traversable context and fall back to the shared instance. The window policy is stored as an int
 * from 1 to 3, mapped to three radio buttons in one ButtonGroup. The browse button lets the user
 * pick the executable with a file chooser owned by the panel's enclosing window.
 */
package com.zendeno.integrations.jdeveloper.ide;

import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.jdeveloper.ZendeNoSettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;

/**
 * Panel for editing settings for this addin.
 */
public class ProfilerSettingsPanel extends DefaultTraversablePanel {
    private JTextField executableField;
    private JRadioButton askEachTimeButton;
    private JRadioButton newWindowButton;
    private JRadioButton reuseWindowButton;
    private ButtonGroup windowPolicyGroup;
    private JButton browseButton;
    private JCheckBox jvmpiCheckBox;
    private JCheckBox interpretedCheckBox;

    /**
     * The order matters: layoutComponents and attachListeners use the fields that createComponents
     * assigns, so calling them first would throw a NullPointerException.
     */
    public ProfilerSettingsPanel() {
        createComponents();
        layoutComponents();
        attachListeners();
    }

    /**
     * Upon entering the wizard panel, populate the GUI with
     * settings from our model.
     */
    public void onEntry(TraversableContext context) {
        ZendeNoSettings settings = getSettings(context);
        executableField.setText(settings.getExecutable());
        JRadioButton b;
        // window policy: 1 = ask each time, 2 = always new, 3 = reuse last
        switch (settings.getOpenWindowPolicy()) {
            // Any stored value other than 2 or 3 falls to the default branch, so an unset or
            // out-of-range policy such as 0 or 7 still leaves exactly one button selected.
            case 2: b = newWindowButton; break;
            case 3: b = reuseWindowButton; break;
            default: b = askEachTimeButton;
        }
        b.setSelected(true);
        jvmpiCheckBox.setSelected(settings.isUseJvmpiFor15());
        interpretedCheckBox.setSelected(settings.isUseInterpreted());
    }

    /**
     * Reverses the mapping in onEntry. The group keeps at most one button selected, so checking
     * new-window and then reuse is enough; for example, a selected reuse button saves 3, and no
     * selection saves 1.
     */
    public void onExit(TraversableContext context) {
        ZendeNoSettings settings = getSettings(context);
        settings.setExecutable(executableField.getText());
        int windowPolicy;
        if (newWindowButton.isSelected()) {
            windowPolicy = 2;
        } else {
            if (reuseWindowButton.isSelected()) {
                windowPolicy = 3;
            } else {
                windowPolicy = 1;
            }
        }
        settings.setOpenWindowPolicy(windowPolicy);
        settings.setUseJvmpiFor15(jvmpiCheckBox.isSelected());
        settings.setUseInterpreted(interpretedCheckBox.isSelected());
    }

    private ZendeNoSettings getSettings(TraversableContext context) {
        ZendeNoSettings settings = (ZendeNoSettings) context.find("zendeno.settings");
        // When the context holds nothing under this key, the shared instance is used, so onEntry
        // and onExit never work on a null settings object.
        if (settings == null) {
            settings = ZendeNoSettings.getInstance();
        }
        return (settings);
    }

    private void createComponents() {
        executableField = new JTextField("", 20);
        browseButton = new JButton("\u00B7\u00B7\u00B7");
        Font font = browseButton.getFont().deriveFont(Font.BOLD);
        browseButton.setFont(font);
        // The button keeps its preferred width but takes the text field's height, so both sit
        // flush in the same row.
        Dimension size = browseButton.getPreferredSize();
        size.height = executableField.getPreferredSize().height;
        browseButton.setPreferredSize(size);
        browseButton.setMaximumSize(size);

        askEachTimeButton = new JRadioButton("Ask each time ");
        newWindowButton = new JRadioButton("Always new window ");
        reuseWindowButton = new JRadioButton("Reuse last window ");
        // Grouping makes the three choices mutually exclusive, which the if-chain in onExit
        // depends on.
        windowPolicyGroup = new ButtonGroup();
        windowPolicyGroup.add(askEachTimeButton);
        windowPolicyGroup.add(newWindowButton);
        windowPolicyGroup.add(reuseWindowButton);
        jvmpiCheckBox = new JCheckBox("Use deprecated JVMPI for Java 1.5");
        interpretedCheckBox = new JCheckBox("Profile in interpreted mode");
    }

    private void layoutComponents() {
        // Force left alignment.
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        // Each titled section stretches across the full width, one per row, as gridy advances.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        add(createExecutablePanel(), c);
        c.gridy++;
        add(createWindowPolicyPanel(), c);
        c.gridy++;
        add(createOptionsPanel(), c);
        c.gridy++;

        // The empty filler panel takes all spare vertical space through weighty 1, which keeps the
        // three sections packed at the top.
        c.weightx = 0;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        add(new JPanel(), c);
    }

    private void attachListeners() {
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The chooser starts from the current field text. A null result leaves the field
                // unchanged, so the user's existing path survives.
                File file = ZendeNoLocator.chooseExecutable(executableField.getText(), getParentWindow());
                if (file != null) {
                    executableField.setText(file.getPath());
                }
            }
        });
    }

    /**
     * Caches the Window class after the first lookup in getParentWindow; later calls reuse it
     * instead of resolving it again.
     */
    static Class windowClass;

    /**
     * Returns the nearest enclosing Window of this panel, or null when the panel is not inside
     * one.
     */
    private Window getParentWindow() {
        return (Window)SwingUtilities.getAncestorOfClass(windowClass == null ?
                                windowClass = classForName("java.awt.Window") : windowClass, this);
    }

    private Component createExecutablePanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("ZendeNo executable"));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        panel.add(executableField, c);

        // With weightx 0 and no fill, the button stays at its fixed size while the text field in
        // column 0 absorbs all extra width.
        c.gridx = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;

        panel.add(browseButton, c);

        return panel;
    }

    private Component createWindowPolicyPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
        panel.setBorder(BorderFactory.createTitledBorder("Open new window in ZendeNo"));
        panel.add(askEachTimeButton);
        panel.add(newWindowButton);
        panel.add(reuseWindowButton);
        return panel;
    }

    private JPanel createOptionsPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("JRE options"));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;

        panel.add(jvmpiCheckBox, c);

        c.gridy++;
        panel.add(interpretedCheckBox, c);
        c.gridy++;

        return panel;
    }

    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with the original as its
     * cause, so callers such as getParentWindow need no try block.
     */
    static Class classForName(String type)
    {
      try { return Class.forName(type); }
      catch (ClassNotFoundException t2) { throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(t2); }
    }
}
