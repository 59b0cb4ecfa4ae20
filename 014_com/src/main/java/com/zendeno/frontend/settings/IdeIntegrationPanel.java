/*
 * Panel where the user picks an IDE from a fixed list and runs its integration. The combo box of
 * display labels controls whether the Integrate button is enabled. Clicking the button maps the
 * selected label to an integration object, passes it the parent component, calls flushPreferences
 * and saves the configuration asynchronously, with a wait cursor on the parent meanwhile.
 * hasNoIdeSelected and isIntegrated let the enclosing dialog query the panel's state.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.ide.AbstractIdeIntegration;
import com.zendeno.frontend.ide.EclipseIntegration;
import com.zendeno.frontend.ide.IntelliJIntegration;
import com.zendeno.frontend.ide.JDeveloperIntegration;
import com.zendeno.frontend.ide.NetBeansIntegration;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for configuring IDE integration.
 */
public class IdeIntegrationPanel extends JPanel implements ActionListener {

    /**
     * Component names are set on the button and the combo box so they can be found by name.
     */
    public static final String INTEGRATE_BUTTON_NAME = "integrateButton";
    public static final String IDE_DROPDOWN_NAME = "ideDropDown";

    /**
     * Key passed to ComponentGroup.helpText together with the group title.
     */
    private static final String IDE_PROPERTY_KEY = "zendeno.ide";

    private static final String SELECT_IDE_PLACEHOLDER = "[Select an IDE]";
    private static final String NETBEANS_6_X = "NetBeans IDE 6.x";
    private static final String NETBEANS_7_X = "NetBeans IDE 7.x";
    private static final String NETBEANS_8_X = "NetBeans IDE 8.x";
    private static final String ECLIPSE_4_2 = "Eclipse 4.2";
    private static final String ECLIPSE_4_3 = "Eclipse 4.3";
    private static final String ECLIPSE_4_4 = "Eclipse 4.4";
    private static final String ECLIPSE_4_5 = "Eclipse 4.5";
    private static final String ECLIPSE_4_6 = "Eclipse 4.6";
    private static final String ECLIPSE_4_7 = "Eclipse 4.7";
    private static final String INTELLIJ_15_X = "IntelliJ IDEA 15.x";
    private static final String INTELLIJ_2016_X = "IntelliJ IDEA 2016.x";
    private static final String INTELLIJ_2017_X = "IntelliJ IDEA 2017.x";
    private static final String JDEVELOPER_10_1_3 = "Oracle JDeveloper 10.1.3";
    private static final String JDEVELOPER_11G = "Oracle JDeveloper 11g";

    public static final String INTEGRATION_HELP_TEXT =
            "To integrate ZendeNo with an IDE, choose the target IDE and click on \"Integrate\" below.\n";

    /**
     * The order here is the display order in the combo box. The placeholder must stay first
     * because it is the initial selection, which keeps the Integrate button disabled. Every label
     * other than the placeholder needs a branch in integrateSelectedIde, or selecting it reaches
     * the RuntimeException.
     */
    private static final String[] IDE_NAMES = new String[] {
            SELECT_IDE_PLACEHOLDER,

            INTELLIJ_2017_X,
            INTELLIJ_2016_X,
            INTELLIJ_15_X,

            ECLIPSE_4_7,
            ECLIPSE_4_6,
            ECLIPSE_4_5,
            ECLIPSE_4_4,
            ECLIPSE_4_3,
            ECLIPSE_4_2,

            NETBEANS_8_X,
            NETBEANS_7_X,
            NETBEANS_6_X,

            JDEVELOPER_11G,
            JDEVELOPER_10_1_3
    };

    private Component parentComponent;
    private JButton integrateButton;
    private JComboBox<String> ideComboBox;
    private PlainTextArea helpLabel;
    /**
     * Set to true when the Integrate button is clicked and never reset to false.
     */
    private boolean integrated;

    /**
     * Constructor.
     *
     * @param parent Parent component.
     */
    public IdeIntegrationPanel(Component parent) {
        parentComponent = parent;

        createComponents();
        layoutComponents();
        addListeners();
    }

    /**
     * Whether the IDE integration is currently showing the default IDE selection item.
     *
     * @return True if the default IDE selection item is selected, false otherwise.
     */
    public boolean hasNoIdeSelected() {
        // The identity comparison works because the combo box holds the same String references as
        // IDE_NAMES; a label with equal text built elsewhere would not match.
        return ideComboBox.getSelectedItem() == SELECT_IDE_PLACEHOLDER;
    }

    /**
     * Whether integration steps have been performed for a chosen IDE.
     *
     * @return True if integration has been performed, false otherwise.
     */
    public boolean isIntegrated() {
        return integrated;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == integrateButton) {
            // The wait cursor covers the synchronous integration call, and the finally block
            // restores the default cursor even if the integration throws.
            parentComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            try {
                integrateSelectedIde();
            } finally {
                integrated = true;
                parentComponent.setCursor(Cursor.getDefaultCursor());
            }
        } else if (src == ideComboBox) {
            // Runs on each selection change; e.g. choosing "Eclipse 4.5" enables the button, and
            // going back to the placeholder disables it.
            integrateButton.setEnabled(ideComboBox.getSelectedItem() != SELECT_IDE_PLACEHOLDER);
        }
    }

    /**
     * Empty hook with no behaviour.
     */
    protected void onShow() {
    }

    /**
     * This panel never blocks closing.
     */
    public boolean allowsClose() {
        return true;
    }

    /**
     * Creates GUI components for the panel.
     */
    private void createComponents() {
        integrateButton = new JButton("Integrate");
        integrateButton.setName(INTEGRATE_BUTTON_NAME);

        ideComboBox = new JComboBox<String>(IDE_NAMES);
        // 25 rows exceeds the 15 entries, so the whole list shows without scrolling.
        ideComboBox.setMaximumRowCount(25);
        ideComboBox.setName(IDE_DROPDOWN_NAME);
        // Disabled at start because the placeholder is selected first; only the combo box listener
        // enables it.
        integrateButton.setEnabled(false);

        helpLabel = new PlainTextArea();
        helpLabel.setText(INTEGRATION_HELP_TEXT);
    }

    /**
     * Lay out the GUI components.
     */
    private void layoutComponents() {
        // One growing column that wraps after each component, so the help text, the combo box and
        // the button row stack vertically with no outer insets.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));

        add(helpLabel, "growx");
        add(ideComboBox, "growx");
        // split 2 shares this cell with the help group added next, which places the group beside
        // the button.
        add(integrateButton, "split 2");
        add(new ComponentGroup(ComponentGroup.helpText("IDE integrations", IDE_PROPERTY_KEY), ideComboBox, integrateButton));
    }

    /**
     * Adds listeners to panel components.
     */
    private void addListeners() {
        ideComboBox.addActionListener(this);
        integrateButton.addActionListener(this);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Invalidating the text area before validate makes the layout recompute its size
                // at the new panel width.
                helpLabel.invalidate();
                validate();
            }
        });
    }

    /**
     * Creates an integration object for the IDE specified in the combo box and executes the integration steps.
     */
    private void integrateSelectedIde() {
        String ide = (String) ideComboBox.getSelectedItem();

        // Guard for the placeholder; the disabled button normally keeps this method from running
        // with it.
        if (ide == SELECT_IDE_PLACEHOLDER)
            return;

        AbstractIdeIntegration integration;

        // Each label maps to one integration class and a constant argument, compared by identity
        // as in hasNoIdeSelected; a label without a branch falls through to the RuntimeException.
        if (ide == NETBEANS_6_X)
            integration = new NetBeansIntegration(1);
        else if (ide == NETBEANS_7_X)
            integration = new NetBeansIntegration(2);
        else if (ide == NETBEANS_8_X)
            integration = new NetBeansIntegration(3);
        else if (ide == ECLIPSE_4_2)
            integration = new EclipseIntegration(12);
        else if (ide == ECLIPSE_4_3)
            integration = new EclipseIntegration(13);
        else if (ide == ECLIPSE_4_4)
            integration = new EclipseIntegration(14);
        else if (ide == ECLIPSE_4_5)
            integration = new EclipseIntegration(15);
        else if (ide == ECLIPSE_4_6)
            integration = new EclipseIntegration(16);
        else if (ide == ECLIPSE_4_7)
            integration = new EclipseIntegration(17);
        else if (ide == INTELLIJ_15_X)
            integration = new IntelliJIntegration(1);
        else if (ide == INTELLIJ_2016_X)
            integration = new IntelliJIntegration(2);
        else if (ide == INTELLIJ_2017_X)
            integration = new IntelliJIntegration(3);
        else if (ide == JDEVELOPER_10_1_3)
            integration = new JDeveloperIntegration(1);
        else if (ide == JDEVELOPER_11G)
            integration = new JDeveloperIntegration(2);
        else
            throw new RuntimeException("unknown IDE");

        // The integration receives the parent component before flushPreferences is called on it.
        integration.setParent(parentComponent);
        integration.flushPreferences();

        ProfilerConfig.getInstance().saveAsync();
    }

}
