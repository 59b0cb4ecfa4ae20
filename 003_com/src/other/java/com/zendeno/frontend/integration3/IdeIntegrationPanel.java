/*
 * Lets the user choose an IDE from a fixed list of names, with a placeholder first, and run the
 * matching integration. The panel is its own ActionListener for both the combo box and the button
 * and tells them apart by event source. A click maps the chosen name to an Integrator, shows that
 * integrator's alert to the parent and starts an asynchronous save of the configuration. The
 * integrated flag, set even when this fails, lets canLeave skip its confirmation.
 */
package com.zendeno.frontend.integration3;

import com.welneria.framework.gui.HelpIcon;
import com.welneria.framework.gui.WrappingLabel;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.integrations.ide.EclipseIntegration;
import com.zendeno.frontend.integration2.IntelliJIntegration;
import com.zendeno.frontend.integrations.ide.Integrator;
import com.zendeno.frontend.integrations.ide.NetBeansIntegration;
import com.zendeno.frontend.integration2.VSCodeIntegration;
import com.zendeno.frontend.FrontendMessages;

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
 * Panel that allows the user to choose an IDE and perform the integration.
 */
public class IdeIntegrationPanel extends JPanel implements ActionListener {
    public static final String INTEGRATE_BUTTON_NAME = "integrateButton";
    public static final String IDE_DROP_DOWN_NAME = "ideDropDown";
    private static final String HELP_TOPIC = "zendeno.ide";

    /**
     * Compared by identity in isNoIdeSelected and actionPerformed. This works because the combo
     * box holds this same String instance from IDE_NAMES and is not editable.
     */
    private static final String PLACEHOLDER = "[" + FrontendMessages.getMessage("select.ide.label") + "]";

    // Do not translate
    private static final String NETBEANS_NAME = "NetBeans IDE";
    /**
     * Each name is both the displayed text and the key in createIntegrator's switch, so a new
     * entry needs a matching case there.
     */
    private static final String ECLIPSE_NAME = "Eclipse";
    private static final String INTELLIJ_NAME = "IntelliJ IDEA";
    private static final String VS_CODE_NAME = "VS Code";

    /**
     * Array order is the display order; JComboBox selects the first element, so the placeholder is
     * the initial selection.
     */
    private static final String[] IDE_NAMES = new String[]{PLACEHOLDER, INTELLIJ_NAME, ECLIPSE_NAME, VS_CODE_NAME, NETBEANS_NAME,};

    private Component parent;
    private JButton integrateButton;
    private JComboBox<String> ideComboBox;
    private WrappingLabel infoLabel;
    private boolean integrated;

    public IdeIntegrationPanel(Component parent) {
        this.parent = parent;
        initComponents();
        layoutComponents();
        addListeners();
    }

    /**
     * Asks for confirmation if an IDE is selected but no integration has been performed.
     *
     * @return true if the panel can be left.
     */
    public boolean canLeave() {
        // No question is needed while the placeholder is selected or once an integration has run.
        boolean canLeave = isNoIdeSelected() || isIntegrated();
        if (!canLeave) {
            try {
                int selectedIndex =
                    Util.showOptionDialog(FrontendMessages.buildText("ide.integration.not.performed.message",
                                                                  "You have selected an IDE but not clicked on the \"{0,comment:button name}\" button.\n\n" +
                                                                  "Do you really want to leave without performing an integration?").format(FrontendMessages.getMessage("integrate.action")), new String[]{FrontendMessages.getMessage("yes.proceed.action"),
                                                                                                                                                                                                           FrontendMessages.getMessage("no.stay.here.message")},
                                          3);
                // Only option 0, "yes, proceed", allows leaving; index 1 keeps the user on the
                // panel.
                canLeave = selectedIndex == 0;
            } catch (UserCanceledException ignored) {
                // Dismissing the dialog counts as staying.
                canLeave = false;
            }
        }
        return canLeave;
    }

    /**
     * @return true if user did not choose an IDE
     */
    public boolean isNoIdeSelected() {
        Object selectedItem = ideComboBox.getSelectedItem();
        return selectedItem == PLACEHOLDER;
    }

    public boolean isIntegrated() {
        return integrated;
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void onIntegrated() {
    }

    public boolean isAvailable() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == integrateButton) {
            // The wait cursor is set on the parent because performIntegration blocks the event
            // thread while the alert is shown.
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                performIntegration();
            } finally {
                // Set in finally, so an exception from the integrator still marks the panel
                // integrated, and the cursor is always reset.
                integrated = true;
                parent.setCursor(Cursor.getDefaultCursor());
            }
        } else if (source == ideComboBox) {
            // For example, selecting "Eclipse" enables the button, and returning to the
            // placeholder disables it again.
            integrateButton.setEnabled(ideComboBox.getSelectedItem() != PLACEHOLDER);
        }
    }

    private void initComponents() {
        integrateButton = new JButton(FrontendMessages.getMessage("integrate.action"));
        integrateButton.setName(INTEGRATE_BUTTON_NAME);
        ideComboBox = new JComboBox<>(IDE_NAMES);
        // Twenty-five rows is more than the five entries, so the whole list opens without
        // scrolling.
        ideComboBox.setMaximumRowCount(25);
        ideComboBox.setName(IDE_DROP_DOWN_NAME);
        // Disabled because the placeholder starts selected.
        integrateButton.setEnabled(false);
        infoLabel = new WrappingLabel();
        infoLabel.setText(FrontendMessages.getMessage("ide.integrations.action.info.label.1", new Object[]{FrontendMessages.getMessage("integrate.action")}));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        add(infoLabel, "growx, wrap para");
        add(ideComboBox, "growx");
        add(integrateButton, "split 2");
        add(new HelpIcon(HelpIcon.withHelpTopic(FrontendMessages.getMessage("ide.integrations.more"), HELP_TOPIC),
            new JComponent[]{ideComboBox, integrateButton}));
    }
    private void addListeners() {
        ideComboBox.addActionListener(this);
        integrateButton.addActionListener(this);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Invalidating the wrapping label makes the following validate recompute its
                // layout for the new width.
                infoLabel.invalidate();
                IdeIntegrationPanel.this.validate();
            }
        });
    }

    private void performIntegration() {
        // A null integrator, which comes only from the placeholder, skips both the alert and the
        // save.
        Integrator integrator = createIntegrator();
        if(integrator != null) {
            integrator.showAlert(parent);
            // Runs after showAlert returns, so the save starts only once the alert is closed.
            ConfigManager.getInstance().saveAsync();
        }
    }

    private Integrator createIntegrator() {
        String ideName = (String) ideComboBox.getSelectedItem();
        // The assert is active only with -ea; the model holds only non-null names, so the cast
        // value is never null there.
        assert ideName != null;
        if(PLACEHOLDER.equals(ideName)) {
            return null;
        } else {
            Integrator integrator;
            // The switch compares strings with equals, so any name in IDE_NAMES works; a name
            // without a case reaches the default and throws.
            switch(ideName) {
                case NETBEANS_NAME:
                    integrator = new NetBeansIntegration(1);
                    break;
                case ECLIPSE_NAME:
                    integrator = new EclipseIntegration(1);
                    break;
                case INTELLIJ_NAME:
                    integrator = new IntelliJIntegration();
                    break;
                case VS_CODE_NAME:
                    integrator = new VSCodeIntegration();
                    break;
                default:
                    throw new RuntimeException("unknown IDE");
            }
            return integrator;
        }
    }
}
