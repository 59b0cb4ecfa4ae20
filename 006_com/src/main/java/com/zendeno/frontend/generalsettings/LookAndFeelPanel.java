/*
 * Three radio buttons for choosing the look and feel, stored as an int code: 1 for Alloy, 2 for
 * Java and 3 for native. loadSettings selects the button matching the stored code. isChanged and
 * applySettings both compare the current choice with that stored code, and applySettings writes it
 * back when they differ.
 */
package com.zendeno.frontend.generalsettings;

import com.zendeno.session.ConfigStore;
import com.zendeno.settings.GeneralSettings;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class LookAndFeelPanel extends JPanel {

    private JRadioButton alloyButton;
    private JRadioButton javaButton;
    private JRadioButton nativeButton;
    private ButtonGroup lookAndFeelGroup;

    public LookAndFeelPanel() {
        createComponents();
        layoutComponents();
    }

    /**
     * A stored code other than 1, 2 or 3 leaves all three buttons deselected.
     */
    public void loadSettings() {
        int lookAndFeel = ConfigStore.getInstance().getOptionsStore().getLookAndFeel();
        alloyButton.setSelected(lookAndFeel == 1);
        javaButton.setSelected(lookAndFeel == 2);
        nativeButton.setSelected(lookAndFeel == 3);
    }

    /**
     * Always returns true, so GeneralSettingsPanel.isComplete never fails because of this panel.
     */
    public boolean applySettings() {
        int newLnf = getSelectedLookAndFeel();
        GeneralSettings os = ConfigStore.getInstance().getOptionsStore();
        if (newLnf != os.getLookAndFeel())
            os.setLookAndFeel(newLnf);
        return true;
    }

    /**
     * Must be called before applySettings, which would make the two values equal.
     */
    public boolean isChanged() {
        GeneralSettings os = ConfigStore.getInstance().getOptionsStore();
        return getSelectedLookAndFeel() != os.getLookAndFeel();
    }

    /**
     * Starts from the stored code, so when no button is selected the stored value comes back
     * unchanged and isChanged reports false.
     */
    private int getSelectedLookAndFeel() {
        int lookAndFeel = ConfigStore.getInstance().getOptionsStore().getLookAndFeel();
        if (alloyButton.isSelected()) {
            lookAndFeel = 1;
        } else if (javaButton.isSelected()) {
            lookAndFeel = 2;
        } else if (nativeButton.isSelected()) {
            lookAndFeel = 3;
        }
        return lookAndFeel;
    }

    private void createComponents() {
        alloyButton = new JRadioButton("Alloy look and feel");
        javaButton = new JRadioButton("Java look and feel");
        nativeButton = new JRadioButton("Native look and feel");
        lookAndFeelGroup = new ButtonGroup();
        lookAndFeelGroup.add(alloyButton);
        lookAndFeelGroup.add(javaButton);
        lookAndFeelGroup.add(nativeButton);
    }

    private void layoutComponents() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.add(alloyButton);
        this.add(javaButton);
        this.add(nativeButton);
    }
}
