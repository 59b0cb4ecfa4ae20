/*
 * Settings page with three radio buttons for the look and feel, mapped to the stored codes 1
 * (Alloy), 2 (Java) and 3 (native). load copies the stored code into the buttons. hasChanges and
 * save compare the buttons with the store, and save writes the code into the AppSettings object
 * only when it differs.
 */
package com.zendeno.frontend.settings;

import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.AppSettings;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Page "Look and Feel" in the settings dialog.
 */
public class LookAndFeelPanel extends JPanel {

    private JRadioButton alloyButton;
    private JRadioButton javaButton;
    private JRadioButton nativeButton;
    private ButtonGroup lookAndFeelGroup;

    public LookAndFeelPanel() {
        createButtons();
        layoutButtons();
    }

    /**
     * Load design options from persistent store.
     */
    public void load() {
        int lookAndFeel = ProfilerConfig.getInstance().getSettingsStore().getLookAndFeel();

        // A stored code outside 1..3 leaves every button unselected.
        alloyButton.setSelected(lookAndFeel == 1);
        javaButton.setSelected(lookAndFeel == 2);
        nativeButton.setSelected(lookAndFeel == 3);
    }

    /**
     * Save configuration options to persistent store.
     *
     * @return Whether configuration options were successfully saved.
     */
    public boolean save() {
        int selected = selectedLookAndFeel();
        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();

        // Writes only on change; e.g. stored 2 with Alloy picked gives 1, so 1 is set, while an
        // equal value skips the setter. The method always returns true.
        if (selected != settings.getLookAndFeel())
            settings.setLookAndFeel(selected);

        return true;
    }

    public boolean hasChanges() {
        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        return selectedLookAndFeel() != settings.getLookAndFeel();
    }

    /**
     * Retrieves the currently selected look and feel.
     *
     * @return The currently selected look and feel.
     */
    private int selectedLookAndFeel() {
        // Starts from the stored code, so with no button selected the result equals the stored
        // value and hasChanges reports false.
        int lookAndFeel = ProfilerConfig.getInstance().getSettingsStore().getLookAndFeel();

        if (alloyButton.isSelected())
            lookAndFeel = 1;
        else if (javaButton.isSelected())
            lookAndFeel = 2;
        else if (nativeButton.isSelected())
            lookAndFeel = 3;

        return lookAndFeel;
    }

    /**
     * Creates the radio buttons.
     */
    private void createButtons() {
        alloyButton = new JRadioButton("Alloy look and feel");
        javaButton = new JRadioButton("Java look and feel");
        nativeButton = new JRadioButton("Native look and feel");

        // The group makes the three buttons mutually exclusive.
        lookAndFeelGroup = new ButtonGroup();
        lookAndFeelGroup.add(alloyButton);
        lookAndFeelGroup.add(javaButton);
        lookAndFeelGroup.add(nativeButton);
    }

    private void layoutButtons() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(alloyButton);
        add(javaButton);
        add(nativeButton);
    }

}
