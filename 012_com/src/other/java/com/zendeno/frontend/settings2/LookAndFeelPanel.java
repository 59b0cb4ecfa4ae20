/*
 * Shows three mutually exclusive radio buttons for the look-and-feel code stored in the JVM
 * registry. load selects the matching button. isModified and save compare the selection to the
 * stored code, and save writes only a different code.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.app.AppServices;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class LookAndFeelPanel extends JPanel {

    private JRadioButton alloyButton;
    private JRadioButton javaButton;
    private JRadioButton nativeButton;
    private ButtonGroup buttonGroup;

    public LookAndFeelPanel() {
        createRadioButtons();
        layoutButtons();
    }

    // look and feel codes: 1 = Alloy, 2 = Java, 3 = native
    public void load() {
        int lookAndFeel = AppServices.getFrontend().getJvmRegistry().getLookAndFeel();
        alloyButton.setSelected(lookAndFeel == 1);
        javaButton.setSelected(lookAndFeel == 2);
        nativeButton.setSelected(lookAndFeel == 3);
    }

    public boolean save() {
        int lookAndFeel = selectedLookAndFeel();
        JvmRegistry registry = AppServices.getFrontend().getJvmRegistry();
        // The registry is written only when the code differs. For example, with 2 stored and the
        // first button selected, 1 is written and isModified then returns false.
        if (lookAndFeel != registry.getLookAndFeel())
            registry.setLookAndFeel(lookAndFeel);
        return true;
    }

    public boolean isModified() {
        JvmRegistry registry = AppServices.getFrontend().getJvmRegistry();
        return selectedLookAndFeel() != registry.getLookAndFeel();
    }

    private int selectedLookAndFeel() {
        JvmRegistry registry = AppServices.getFrontend().getJvmRegistry();
        // The stored code is the starting value, so with no button selected the method returns the
        // stored code. isModified then returns false and save writes nothing.
        int lookAndFeel = registry.getLookAndFeel();

        if (alloyButton.isSelected()) {
            lookAndFeel = 1;
        } else if (javaButton.isSelected()) {
            lookAndFeel = 2;
        } else if (nativeButton.isSelected()) {
            lookAndFeel = 3;
        }
        return lookAndFeel;
    }

    private void createRadioButtons() {
        alloyButton = new JRadioButton("Alloy look and feel");
        javaButton = new JRadioButton("Java look and feel");
        nativeButton = new JRadioButton("Native look and feel");

        // The ButtonGroup makes selecting one button deselect the other two, so at most one branch
        // in selectedLookAndFeel matches.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(alloyButton);
        buttonGroup.add(javaButton);
        buttonGroup.add(nativeButton);
    }

    private void layoutButtons() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(alloyButton);
        add(javaButton);
        add(nativeButton);
    }
}
