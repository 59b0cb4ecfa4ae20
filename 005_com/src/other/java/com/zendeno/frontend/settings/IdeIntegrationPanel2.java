/*
 * Settings panel that lets the user pick an IDE from a drop-down and run that IDE's integration.
 * The first entry is a placeholder, and the integrate button stays disabled while it is selected.
 * Pressing the button shows a wait cursor on the owner and maps the selected name to an
 * IntegrationBase through createIntegration. It then gives the integration the owner as its
 * parent, saves the configuration asynchronously and marks the panel as integrated. The button and
 * the drop-down carry public component names.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.ide.integration.EclipseIntegration;
import com.zendeno.frontend.ide.integration.IntegrationBase;
import com.zendeno.frontend.ide.integration.IntelliJIntegration;
import com.zendeno.frontend.ide.integration.JDeveloperIntegration;
import com.zendeno.frontend.ide.integration.NetBeansIntegration;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IdeIntegrationPanel2 extends JPanel implements ActionListener {

    public static final String INTEGRATE_BUTTON_NAME = "integrateButton";
    public static final String IDE_DROPDOWN_NAME = "ideDropDown";

    private static final String IDE_SETTING_KEY = "zendeno.ide";
    /**
     * Built from a localized message when the class loads, and compared by reference further down,
     * which works because the combo box holds this same string object from IDE_NAMES.
     */
    private static final String SELECT_IDE_PLACEHOLDER = "[" + FrontendMessages.getMessage("select.ide.label") + "]";
    private static final String NETBEANS_IDE = "NetBeans IDE";
    private static final String ECLIPSE_IDE = "Eclipse";
    private static final String INTELLIJ_IDEA = "IntelliJ IDEA";
    private static final String JDEVELOPER_10_1_3 = "Oracle JDeveloper 10.1.3";
    private static final String JDEVELOPER_11G = "Oracle JDeveloper 11g";
    /**
     * Order here is the drop-down order; every entry except the placeholder needs a matching case
     * in createIntegration.
     */
    private static final String[] IDE_NAMES = {
            SELECT_IDE_PLACEHOLDER, INTELLIJ_IDEA, ECLIPSE_IDE, NETBEANS_IDE,
            JDEVELOPER_11G, JDEVELOPER_10_1_3,
    };

    private Component owner;
    private JButton integrateButton;
    private JComboBox<String> ideComboBox;
    private MessageLabel infoLabel;
    /**
     * Set the first time the integrate button is pressed and never reset.
     */
    private boolean integrated;

    public IdeIntegrationPanel2(Component owner) {
        this.owner = owner;
        createWidgets();
        layoutWidgets();
        addListeners();
    }

    public boolean isNoIdeSelected() {
        // Compares references with the constant; the combo box returns the same string object it
        // was given in IDE_NAMES.
        return ideComboBox.getSelectedItem() == SELECT_IDE_PLACEHOLDER;
    }

    public boolean isIntegrated() {
        return integrated;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == integrateButton) {
            // The cursor is set on the owner, not on this panel, and the finally block restores it
            // even if runIntegration throws.
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                runIntegration();
            } finally {
                // Inside the finally block, so it becomes true even when runIntegration throws.
                integrated = true;
                owner.setCursor(Cursor.getDefaultCursor());
            }
        } else if (source == ideComboBox) {
            // Disables the button again whenever the placeholder is selected once more.
            integrateButton.setEnabled(ideComboBox.getSelectedItem() != SELECT_IDE_PLACEHOLDER);
        }
    }

    protected void onIntegrated() {
    }

    public boolean canClose() {
        return true;
    }

    private void createWidgets() {
        integrateButton = new JButton(FrontendMessages.getMessage("integrate.action"));
        integrateButton.setName(INTEGRATE_BUTTON_NAME);

        ideComboBox = new JComboBox<>(IDE_NAMES);
        ideComboBox.setMaximumRowCount(25); // make the popup large enough by default
        ideComboBox.setName(IDE_DROPDOWN_NAME);
        // Disabled at start because the placeholder is the initial selection.
        integrateButton.setEnabled(false);

        infoLabel = new MessageLabel();
        infoLabel.setText(FrontendMessages.getMessage("ide.integrations.action.info.label"));
    }

    private void layoutWidgets() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        add(infoLabel, "growx, wrap para");
        add(ideComboBox, "growx");
        add(integrateButton, "split 2");
        add(new HelpLabel(HelpLabel.helpLink(FrontendMessages.getMessage("ide.integrations.more"), IDE_SETTING_KEY), ideComboBox, integrateButton));
    }

    private void addListeners() {
        ideComboBox.addActionListener(this);
        integrateButton.addActionListener(this);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                infoLabel.invalidate();
                IdeIntegrationPanel2.this.validate();
            }
        });
    }

    private void runIntegration() {
        IntegrationBase integration = createIntegration();
        // null only for the placeholder, in which case no parent is set and nothing is saved.
        if (integration != null) {
            integration.setParentComponent(owner);
            ConfigManager.getInstance().saveAsync();
        }
    }

    private IntegrationBase createIntegration() {
        String selectedIde = (String) ideComboBox.getSelectedItem();
        // The combo box is built from a non-empty array, so it starts with the first entry
        // selected and never returns null here.
        assert selectedIde != null;
        if (SELECT_IDE_PLACEHOLDER.equals(selectedIde)) {
            return null;
        }
        // The switch compares strings with equals, and the integer arguments are passed as they
        // stand to pick variants of the same integration class.
        switch (selectedIde) {
            case NETBEANS_IDE:
                return new NetBeansIntegration(1);
            case ECLIPSE_IDE:
                return new EclipseIntegration(1);
            case INTELLIJ_IDEA:
                return new IntelliJIntegration();
            case JDEVELOPER_10_1_3:
                return new JDeveloperIntegration(1);
            case JDEVELOPER_11G:
                return new JDeveloperIntegration(2);
            default:
                // Reached only if a name is added to IDE_NAMES without a matching case here.
                throw new RuntimeException("unknown IDE");
        }
    }

}
