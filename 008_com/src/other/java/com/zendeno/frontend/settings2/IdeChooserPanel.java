/*
 * Lets the user pick an IDE from a fixed list and install the integration into it. A hint, a combo
 * box and an Integrate button are stacked vertically; the button stays disabled while the
 * placeholder entry is selected. Clicking it maps the selected label to one installer, runs
 * install and finish, and then saves the configuration, all with a wait cursor on the target
 * component. The integrated flag records that an integration was run, for callers to query.
 */
package com.zendeno.frontend.settings2;

import com.sylanex.gui.widgets.HintTextArea;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.ide.integration.EclipseInstaller;
import com.zendeno.frontend.ide.IdeInstaller;
import com.zendeno.frontend.ide.integration.IntelliJInstaller;
import com.zendeno.frontend.ide.integration.JDeveloperInstaller;
import com.zendeno.frontend.ide.NetBeansInstaller;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Combo box plus button that installs the ZendeNo integration into the chosen IDE.
 */
public class IdeChooserPanel extends JPanel implements ActionListener {
    private static final String SELECT_IDE = "[Select an IDE]";
    private static final String NETBEANS_6 = "Netbeans IDE 6.x";
    private static final String NETBEANS_7 = "Netbeans IDE 7.x";
    private static final String ECLIPSE_3_3 = "Eclipse 3.3";
    private static final String ECLIPSE_3_4 = "Eclipse 3.4";
    private static final String ECLIPSE_3_5 = "Eclipse 3.5";
    private static final String ECLIPSE_3_6 = "Eclipse 3.6";
    private static final String ECLIPSE_3_7 = "Eclipse 3.7";
    private static final String IDEA_6 = "IntelliJ IDEA 6.x";
    private static final String IDEA_7 = "IntelliJ IDEA 7.x";
    private static final String IDEA_8 = "IntelliJ IDEA 8.x";
    private static final String IDEA_9 = "IntelliJ IDEA 9.x";
    private static final String IDEA_10 = "IntelliJ IDEA 10.x";
    private static final String IDEA_11 = "IntelliJ IDEA 11.x";

    private static final String JDEVELOPER_10 = "Oracle JDeveloper 10.1.3";
    private static final String JDEVELOPER_11 = "Oracle JDeveloper 11g";

    public static final String INTEGRATION_HINT = "To integrate ZendeNo with an IDE, choose the target IDE" +
            " and click on \"Integrate\" below.\n";

    /**
     * The placeholder comes first so it is the initial selection; the remaining order is only the
     * display order.
     */
    private static final String[] IDE_NAMES = {
            SELECT_IDE,
            IDEA_11, IDEA_10, IDEA_9, IDEA_8, IDEA_7, IDEA_6,
            ECLIPSE_3_7, ECLIPSE_3_6, ECLIPSE_3_5, ECLIPSE_3_4, ECLIPSE_3_3,
            NETBEANS_7, NETBEANS_6,
            JDEVELOPER_11, JDEVELOPER_10
    };

    /**
     * Component that receives the wait cursor and is passed to the installer.
     */
    private Component targetComponent;
    private JButton integrateButton;
    private JComboBox ideComboBox;
    private HintTextArea hintText;
    /**
     * Set once the Integrate button has been handled and never cleared in this class.
     */
    private boolean integrated;

    public IdeChooserPanel(Component targetComponent) {
        this.targetComponent = targetComponent;
        createComponents();
        layoutComponents();
        addListeners();
    }

    public boolean isNoIdeSelected() {
        // Identity comparison works because the combo box holds the same String instances as
        // IDE_NAMES.
        return ideComboBox.getSelectedItem() == SELECT_IDE;
    }

    public boolean isIntegrated() {
        return integrated;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == integrateButton) {
            // The wait cursor is shown on the target component rather than on this panel.
            targetComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                integrate();
            } finally {
                // The finally block restores the default cursor whether or not integrate returns
                // normally.
                integrated = true;
                targetComponent.setCursor(Cursor.getDefaultCursor());
            }
        } else if (source == ideComboBox) {
            // Keeps the button disabled while the placeholder is selected, matching the guard at
            // the top of integrate.
            integrateButton.setEnabled(ideComboBox.getSelectedItem() != SELECT_IDE);
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void afterIntegration() {
    }

    public boolean canIntegrate() {
        return true;
    }

    /**
     * Creates new component instances and lays them out again.
     */
    protected void rebuild() {
        createComponents();
        layoutComponents();
    }

    private void createComponents() {
        integrateButton = new JButton("Integrate");
        ideComboBox = new JComboBox(IDE_NAMES);
        // A row count of 25 exceeds the 16 entries, so the whole list shows without scrolling.
        ideComboBox.setMaximumRowCount(25);
        // Starts disabled because the placeholder is the initial selection.
        integrateButton.setEnabled(false);
        hintText = new HintTextArea();
        hintText.setText(INTEGRATION_HINT);
    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        // One column, three rows: hint, combo box, button, each anchored top-left.
        gbc.insets.bottom = 0;

        add(hintText, gbc);

        gbc.gridy++;
        gbc.weightx = 1;
        gbc.insets.bottom = 3;
        // Right inset of 5 applies only to the combo box row; it is reset to 0 for the button.
        gbc.insets.right = 5;
        add(ideComboBox, gbc);

        gbc.gridy++;
        gbc.weightx = 0;
        gbc.insets.right = 0;
        // Fill NONE keeps the button at its preferred width instead of stretching across the row.
        gbc.fill = GridBagConstraints.NONE;
        add(integrateButton, gbc);
    }

    private void addListeners() {
        ideComboBox.addActionListener(this);
        integrateButton.addActionListener(this);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Invalidating the hint and revalidating lets its text rewrap to the new panel
                // width.
                hintText.invalidate();
                validate();
            }
        });
    }

    private void integrate() {
        String selectedItem = (String) ideComboBox.getSelectedItem();
        // Repeats the enablement check, so a call with the placeholder selected does nothing.
        if (selectedItem == SELECT_IDE) {
            return;
        }
        IdeInstaller integrator;
        // Each of the 15 labels in IDE_NAMES after the placeholder has exactly one branch here, so
        // the final else only triggers if the combo contents and this chain diverge.
        if (selectedItem == NETBEANS_6) {
            integrator = new NetBeansInstaller(1);
        } else if (selectedItem == NETBEANS_7) {
            integrator = new NetBeansInstaller(2);
        } else if (selectedItem == ECLIPSE_3_3) {
            integrator = new EclipseInstaller(6);
        } else if (selectedItem == ECLIPSE_3_4) {
            integrator = new EclipseInstaller(8);
        } else if (selectedItem == ECLIPSE_3_5) {
            integrator = new EclipseInstaller(9);
        } else if (selectedItem == ECLIPSE_3_6) {
            integrator = new EclipseInstaller(10);
        } else if (selectedItem == ECLIPSE_3_7) {
            integrator = new EclipseInstaller(11);
        } else if (selectedItem == IDEA_6) {
            integrator = new IntelliJInstaller(1);
        } else if (selectedItem == IDEA_7) {
            integrator = new IntelliJInstaller(2);
        } else if (selectedItem == IDEA_8) {
            integrator = new IntelliJInstaller(3);
        } else if (selectedItem == IDEA_9) {
            integrator = new IntelliJInstaller(4);
        } else if (selectedItem == IDEA_10) {
            integrator = new IntelliJInstaller(5);
        } else if (selectedItem == IDEA_11) {
            integrator = new IntelliJInstaller(6);
        } else if (selectedItem == JDEVELOPER_10) {
            integrator = new JDeveloperInstaller(1);
        } else if (selectedItem == JDEVELOPER_11) {
            integrator = new JDeveloperInstaller(2);
        } else {
            throw new RuntimeException("unknown IDE");
        }
        // Install, finish and the config save run in this order on the calling thread.
        integrator.install(targetComponent);
        integrator.finish();
        ConfigManager.getInstance().saveConfig();
    }
}
