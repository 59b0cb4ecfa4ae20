/*
 * Panel that lets the user pick an IDE from a fixed list of display labels and run the matching
 * integration installer. The combo box holds the label constants themselves, and every lookup
 * compares by reference against those same String instances. The Integrate button stays disabled
 * while the prompt entry is selected. Clicking it shows a wait cursor on the owner component, maps
 * the label to an installer class and integer argument, attaches the installer to that component,
 * flushes its preferences and saves the configuration. The integrated flag lets callers know an
 * integration ran.
 */
package com.zendeno.frontend.generalsettings;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.installer.EclipseInstaller;
import com.zendeno.frontend.installer.IntegrationInstaller;
import com.zendeno.frontend.installer.IntelliJInstaller;
import com.zendeno.frontend.installer.JDeveloperInstaller;
import com.zendeno.frontend.installer.NetbeansInstaller;
import com.zendeno.session.ConfigStore;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class IdeIntegrationPanel2 extends JPanel implements ActionListener {
    private static final String SELECT_IDE_PROMPT = "[Select an IDE]";
    private static final String NETBEANS_6_X = "Netbeans IDE 6.x";
    private static final String NETBEANS_7_X = "Netbeans IDE 7.x";
    private static final String ECLIPSE_3_3 = "Eclipse 3.3";
    private static final String ECLIPSE_3_4 = "Eclipse 3.4";
    private static final String ECLIPSE_3_5 = "Eclipse 3.5";
    private static final String ECLIPSE_3_6 = "Eclipse 3.6";
    private static final String ECLIPSE_3_7 = "Eclipse 3.7";
    private static final String ECLIPSE_4_2 = "Eclipse 4.2";
    private static final String ECLIPSE_4_3 = "Eclipse 4.3";
    private static final String INTELLIJ_6_X = "IntelliJ IDEA 6.x";
    private static final String INTELLIJ_7_X = "IntelliJ IDEA 7.x";
    private static final String INTELLIJ_8_X = "IntelliJ IDEA 8.x";
    private static final String INTELLIJ_9_X = "IntelliJ IDEA 9.x";
    private static final String INTELLIJ_10_X = "IntelliJ IDEA 10.x";
    private static final String INTELLIJ_11_X = "IntelliJ IDEA 11.x";
    private static final String INTELLIJ_12_X = "IntelliJ IDEA 12.x";
    private static final String INTELLIJ_13_X = "IntelliJ IDEA 13.x";
    private static final String JDEVELOPER_10_1_3 = "Oracle JDeveloper 10.1.3";
    private static final String JDEVELOPER_11G = "Oracle JDeveloper 11g";

    public static final String INTRO_TEXT = "To integrate ZendeNo with an IDE, choose the target IDE and click on \"Integrate\" below.\n";

    /**
     * The display order of the selector; the prompt must stay first so it is the initial
     * selection. Each label here needs a matching branch in integrate, or that method throws.
     */
    private static final String[] IDE_NAMES = {SELECT_IDE_PROMPT,
                                               INTELLIJ_13_X, INTELLIJ_12_X, INTELLIJ_11_X, INTELLIJ_10_X, INTELLIJ_9_X, INTELLIJ_8_X, INTELLIJ_7_X, INTELLIJ_6_X,
                                               ECLIPSE_4_3, ECLIPSE_4_2, ECLIPSE_3_7, ECLIPSE_3_6, ECLIPSE_3_5, ECLIPSE_3_4, ECLIPSE_3_3,
                                               NETBEANS_7_X, NETBEANS_6_X, JDEVELOPER_11G, JDEVELOPER_10_1_3};


    /**
     * Parent used for the wait cursor and passed to the installer's attach call.
     */
    private Component ownerComponent;
    private JButton integrateButton;
    private JComboBox ideSelector;
    WrappingTextLabel introLabel;

    /**
     * Becomes true after the first Integrate click and is never reset by this class.
     */
    private boolean integrated;

    public IdeIntegrationPanel2(Component component) {
        this.ownerComponent = component;
        createComponents();
        layoutComponents();
        addListeners();
    }

    public boolean isNoIdeSelected() {
        // A reference comparison works here because the combo box returns the same String object
        // taken from IDE_NAMES.
        return ideSelector.getSelectedItem() == SELECT_IDE_PROMPT;
    }

    public boolean isIntegrated() {
        return integrated;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == integrateButton) {
            // The wait cursor is set on the owner rather than on this panel, so it covers the
            // whole window region the owner represents.
            ownerComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                integrate();
            } finally {
                // Sitting in the finally block, the flag is set and the cursor restored whether
                // integrate returned normally or threw.
                integrated = true;
                ownerComponent.setCursor(Cursor.getDefaultCursor());
            }
        } else if (source == ideSelector) {
            // Each selection change re-evaluates the button. For example, picking "Eclipse 4.3"
            // enables it, and picking the prompt again disables it.
            integrateButton.setEnabled(ideSelector.getSelectedItem() != SELECT_IDE_PROMPT);
        }
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void prepareIntegration() {}

    public boolean isSupported() {
        return true;
    }


    /**
     * Recreates the components and runs layout again, replacing the field references. addListeners
     * is not part of this sequence.
     */
    protected void rebuild() {
        createComponents();
        layoutComponents();
    }


    private void createComponents() {
        integrateButton = new JButton("Integrate");
        ideSelector = new JComboBox(IDE_NAMES);
        // Allows up to 25 visible rows, so all 20 entries of IDE_NAMES show without scrolling.
        ideSelector.setMaximumRowCount(25);
        // Starts disabled because the new combo box selects the prompt, its first item.
        integrateButton.setEnabled(false);
        introLabel = new WrappingTextLabel();
        introLabel.setText(INTRO_TEXT);
    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        // Row 0 holds the intro label with no bottom inset. Row 1 holds the selector with 3 pixels
        // below and 5 on the right. Row 2 holds the button at its natural size, anchored top-left.
        gbc.insets.bottom = 0;
        add(introLabel, gbc);
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.insets.bottom = 3;
        gbc.insets.right = 5;
        add(ideSelector, gbc);
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.insets.right = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(integrateButton, gbc);
    }

    private void addListeners() {
        ideSelector.addActionListener(this);
        integrateButton.addActionListener(this);
        addComponentListener(new IdePanelResizeRevalidator(this));
    }

    /**
     * Also guards the prompt itself, so a call with nothing selected does nothing.
     */
    private void integrate() {
        String ideName = (String) ideSelector.getSelectedItem();
        if (ideName == SELECT_IDE_PROMPT) {
            return;
        }
        IntegrationInstaller integrationInstaller;
        // Each label maps to an installer type and the integer passed to its constructor. For
        // example, "Eclipse 3.5" gives new EclipseInstaller(9) and "IntelliJ IDEA 13.x" gives new
        // IntelliJInstaller(8).
        if (ideName == NETBEANS_6_X) {
            integrationInstaller = new NetbeansInstaller(1);
        } else if (ideName == NETBEANS_7_X) {
            integrationInstaller = new NetbeansInstaller(2);
        } else if (ideName == ECLIPSE_3_3) {
            integrationInstaller = new EclipseInstaller(6);
        } else if (ideName == ECLIPSE_3_4) {
            integrationInstaller = new EclipseInstaller(8);
        } else if (ideName == ECLIPSE_3_5) {
            integrationInstaller = new EclipseInstaller(9);
        } else if (ideName == ECLIPSE_3_6) {
            integrationInstaller = new EclipseInstaller(10);
        } else if (ideName == ECLIPSE_3_7) {
            integrationInstaller = new EclipseInstaller(11);
        } else if (ideName == ECLIPSE_4_2) {
            integrationInstaller = new EclipseInstaller(12);
        } else if (ideName == ECLIPSE_4_3) {
            integrationInstaller = new EclipseInstaller(13);
        } else if (ideName == INTELLIJ_6_X) {
            integrationInstaller = new IntelliJInstaller(1);
        } else if (ideName == INTELLIJ_7_X) {
            integrationInstaller = new IntelliJInstaller(2);
        } else if (ideName == INTELLIJ_8_X) {
            integrationInstaller = new IntelliJInstaller(3);
        } else if (ideName == INTELLIJ_9_X) {
            integrationInstaller = new IntelliJInstaller(4);
        } else if (ideName == INTELLIJ_10_X) {
            integrationInstaller = new IntelliJInstaller(5);
        } else if (ideName == INTELLIJ_11_X) {
            integrationInstaller = new IntelliJInstaller(6);
        } else if (ideName == INTELLIJ_12_X) {
            integrationInstaller = new IntelliJInstaller(7);
        } else if (ideName == INTELLIJ_13_X) {
            integrationInstaller = new IntelliJInstaller(8);
        } else if (ideName == JDEVELOPER_10_1_3) {
            integrationInstaller = new JDeveloperInstaller(1);
        } else if (ideName == JDEVELOPER_11G) {
            integrationInstaller = new JDeveloperInstaller(2);
        } else {
            // Reached only for a label in IDE_NAMES that has no branch above.
            throw new RuntimeException("unknown IDE");
        }
        // Attach runs first, then the installer's preferences are flushed, then the application
        // configuration is saved.
        integrationInstaller.attach(ownerComponent);
        integrationInstaller.flushPreferences();
        ConfigStore.getInstance().saveDefault();
    }
}
