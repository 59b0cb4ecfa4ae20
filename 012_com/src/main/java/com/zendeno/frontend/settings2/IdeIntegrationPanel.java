/*
 * Lets the user pick an IDE label from a combo box and run the integration for it. The Integrate
 * button is enabled only while a real label, not the placeholder, is selected. Clicking it maps
 * the label to an integration object with a numeric constructor argument. It then runs install
 * against the parent component, flushes that object's preferences and refreshes the main windows.
 * One listener method handles both the combo and the button.
 */
package com.zendeno.frontend.settings2;

import com.app.ui.MessageLabel;
import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.ide.integration.EclipseIntegration;
import com.zendeno.frontend.ide.integration.IdeIntegration;
import com.zendeno.frontend.ide.integration.IdeaIntegration;
import com.zendeno.frontend.ide.integration.JBuilderIntegration;
import com.zendeno.frontend.ide.integration.JDeveloperInstaller;
import com.zendeno.frontend.ide.integration.NetBeansInstaller;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class IdeIntegrationPanel extends JPanel implements ActionListener {

    /**
     * The placeholder is the first entry of IDE_NAMES, so the combo opens on it while the button
     * starts disabled.
     */
    private static final String SELECT_IDE_ITEM = "[Select an IDE]";
    private static final String NETBEANS_35_36 = "Netbeans IDE 3.5 and 3.6";
    private static final String NETBEANS_40 = "Netbeans IDE 4.0";
    private static final String NETBEANS_41 = "Netbeans IDE 4.1";
    private static final String NETBEANS_50 = "Netbeans IDE 5.0";
    private static final String NETBEANS_55 = "Netbeans IDE 5.5";
    private static final String SUN_ONE_STUDIO_4 = "Sun ONE Studio 4 to 8";
    private static final String ECLIPSE_2 = "Eclipse 2.x";
    private static final String WSAD_5 = "IBM WSAD 5.x";
    private static final String RAD_6 = "IBM RAD 6.x";
    private static final String ECLIPSE_30 = "Eclipse 3.0";
    private static final String ECLIPSE_31 = "Eclipse 3.1";
    private static final String ECLIPSE_32 = "Eclipse 3.2";
    private static final String ECLIPSE_33 = "Eclipse 3.3 (>= M5)";
    private static final String JBUILDER_7 = "Borland JBuilder 7 to 2005";
    private static final String IDEA_3 = "IntelliJ IDEA 3.x";
    private static final String IDEA_4 = "IntelliJ IDEA 4.x";
    private static final String IDEA_5 = "IntelliJ IDEA 5.x";
    private static final String IDEA_6 = "IntelliJ IDEA 6.x";
    private static final String JDEVELOPER_10 = "Oracle JDeveloper 10.1.3";
    /**
     * This order is the combo's display order. The items are these exact String objects, and the
     * listeners compare labels with == against the constants. Any new entry must therefore be one
     * of the constants and also needs its own branch in integrateSelected.
     */
    private static final String[] IDE_NAMES = { SELECT_IDE_ITEM, IDEA_6, IDEA_5, IDEA_4, IDEA_3, ECLIPSE_33,
                                                ECLIPSE_32, ECLIPSE_31, ECLIPSE_30,
                                                ECLIPSE_2, WSAD_5, RAD_6, JBUILDER_7, JDEVELOPER_10,
                                                NETBEANS_55, NETBEANS_50, NETBEANS_41, NETBEANS_40,
                                                NETBEANS_35_36, SUN_ONE_STUDIO_4 };
    public static final String INTRO_TEXT = "To integrate ZendeNo with an IDE, choose the target IDE and click on \"Integrate\" below.\n";

    /**
     * The component passed to each integration's install call. It comes from the constructor.
     */
    private Component parentComponent;
    private JButton integrateButton;
    private JComboBox ideCombo;
    private MessageLabel helpLabel;

    /**
     * Components must exist before layoutComponents adds them and before addListeners attaches to
     * them, so these three calls must keep this order.
     */
    public IdeIntegrationPanel(Component parent) {
        this.parentComponent = parent;
        createComponents();
        layoutComponents();
        addListeners();
    }

    public void actionPerformed(ActionEvent e) {
        // The source is compared by identity to tell the button from the combo. A combo change
        // disables the button exactly when the placeholder is selected again.
        Object src = e.getSource();
        if (src == integrateButton)
            integrateSelected();
        else if (src == ideCombo)
            integrateButton.setEnabled(ideCombo.getSelectedItem() != SELECT_IDE_ITEM);
    }

    protected void onIntegrated() {}

    /**
     * There is nothing to check here, so the panel always reports valid input.
     */
    public boolean isInputValid() {
        return true;
    }

    /**
     * Creates new button, combo and label objects and lays them out, repeating the constructor's
     * first two steps.
     */
    protected void rebuild() {
        createComponents();
        layoutComponents();
    }

    private void createComponents() {
        integrateButton = new JButton("Integrate");
        ideCombo = new JComboBox(IDE_NAMES);
        integrateButton.setEnabled(false);

        helpLabel = new MessageLabel();
        helpLabel.setText(INTRO_TEXT);
    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        // The same constraints object is reused for every row, so settings carry forward. The
        // button row keeps the combo's bottom inset of 3 because only the right inset is reset.
        gbc.insets.bottom = 0;
        add(helpLabel, gbc);
        ++gbc.gridy;
        gbc.weightx = 1;
        gbc.insets.bottom = 3;
        gbc.insets.right = 5;
        add(ideCombo, gbc);
        ++gbc.gridy;
        // With weightx 0 and fill NONE, the button keeps its preferred size, anchored at the
        // northwest of its cell.
        gbc.weightx = 0;
        gbc.insets.right = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(integrateButton, gbc);
    }

    private void addListeners() {
        ideCombo.addActionListener(this);
        integrateButton.addActionListener(this);

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                helpLabel.invalidate();
                validate();
            }
        });
    }

    private void integrateSelected() {
        String ide = (String) ideCombo.getSelectedItem();
        // Returns early without doing anything if the placeholder is selected when this runs.
        if (ide == SELECT_IDE_ITEM) return;

        // the constructor argument selects the product version to integrate with
        IdeIntegration integration;
        // Each label builds exactly one integration class with a fixed code. The codes do not
        // follow combo order: the family built with EclipseIntegration uses 6, 5, 4, 3, 1, 2, 7
        // down the list. A label with no branch reaches the final else and throws.
        if (ide == NETBEANS_55)
            integration = new NetBeansInstaller(6);
        else if (ide == NETBEANS_50)
            integration = new NetBeansInstaller(5);
        else if (ide == NETBEANS_41)
            integration = new NetBeansInstaller(4);
        else if (ide == NETBEANS_40)
            integration = new NetBeansInstaller(3);
        else if (ide == NETBEANS_35_36)
            integration = new NetBeansInstaller(1);
        else if (ide == SUN_ONE_STUDIO_4)
            integration = new NetBeansInstaller(2);
        else if (ide == ECLIPSE_2)
            integration = new EclipseIntegration(1);
        else if (ide == WSAD_5)
            integration = new EclipseIntegration(2);
        else if (ide == RAD_6)
            integration = new EclipseIntegration(7);
        else if (ide == ECLIPSE_30)
            integration = new EclipseIntegration(3);
        else if (ide == ECLIPSE_31)
            integration = new EclipseIntegration(4);
        else if (ide == ECLIPSE_32)
            integration = new EclipseIntegration(5);
        else if (ide == ECLIPSE_33)
            integration = new EclipseIntegration(6);
        else if (ide == JBUILDER_7)
            integration = new JBuilderIntegration(1);
        else if (ide == IDEA_3)
            integration = new IdeaIntegration(1);
        else if (ide == IDEA_4)
            integration = new IdeaIntegration(2);
        else if (ide == IDEA_5)
            integration = new IdeaIntegration(3);
        else if (ide == IDEA_6)
            integration = new IdeaIntegration(4);
        else if (ide == JDEVELOPER_10)
            integration = new JDeveloperInstaller(2);
        else
            throw new RuntimeException("unknown IDE");

        // install comes first, and only after it returns are preferences flushed and the main
        // windows refreshed.
        integration.install(parentComponent);
        integration.flushPreferences();

        AppServices.getFrontend().refreshMainWindows();
    }
}
