/*
 * Lets the user pick an MCP agent from a drop-down whose first entry is null, shown as a bracketed
 * placeholder, and run that agent's installer. The constructor builds the components, lays them
 * out and then adds listeners, in that order, because the listeners and the layout use the fields
 * that initComponents fills. Choosing an agent enables the Integrate button and, for
 * project-scoped agents, shows the scope radios and a project directory row. A click validates the
 * directory, runs the installer under a wait cursor and sets the integrated flag. canLeave reads
 * that flag and the current selection to decide whether to ask before the user moves on.
 */
package com.zendeno.frontend.integration3;

import com.welneria.framework.gui.BrowseButton;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.GuiSizes;
import com.welneria.framework.gui.HelpIcon;
import com.welneria.framework.gui.WrappingLabel;
import com.welneria.framework.util.Described;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.integrations.mcp.McpAgent;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that allows the user to choose an AI agent and perform the MCP integration.
 */
public class McpIntegrationPanel extends JPanel {
    /**
     * Set through setName on the button and the combo box, and public so other code can find these
     * components by name.
     */
    public static final String MCP_INTEGRATE_BUTTON_NAME = "mcpIntegrateButton";
    public static final String AGENT_DROP_DOWN_NAME = "agentDropDown";
    private static final String MCP_HELP_TOPIC = "zendeno.mcp";

    /**
     * Receives the wait cursor during installation and is passed as the owner to the message
     * dialogs, the directory chooser and the installer.
     */
    private Component parent;
    private JButton integrateButton;
    private JComboBox<McpAgent> agentComboBox;
    private WrappingLabel infoLabel;
    /**
     * Becomes true after the first Integrate click, even when the installer throws, and nothing
     * here resets it, so choosing another agent afterwards does not bring the leave confirmation
     * back.
     */
    private boolean integrated;

    private JPanel projectOptionsPanel;
    private EnumRadioGroup<IntegrationScope> scopeGroup;
    private JPanel projectDirPanel;
    private JTextField projectDirField;
    private JButton browseButton;

    public McpIntegrationPanel(Component parent) {
        this.parent = parent;
        initComponents();
        layoutComponents();
        addListeners();
    }

    /**
     * Asks for confirmation if an agent is selected but no integration has been performed.
     *
     * @return true if the panel can be left.
     */
    public boolean canLeave() {
        // No question is needed when the placeholder is selected or an integration has already
        // run.
        boolean canLeave = isNoAgentSelected() || isIntegrated();
        if (!canLeave) {
            try {
                int selectedIndex =
                        Util.showOptionDialog(FrontendMessages.buildText("mcp.integration.not.performed.message",
                                                                      "You have selected an AI agent but not clicked on the \"{0,comment:button name}\" button.\n\n" +
                                                                              "Do you really want to leave without performing an integration?")
                                .format(FrontendMessages.getMessage("integrate.action")),
                                              new String[]{FrontendMessages.getMessage("yes.proceed.action"),
                                                           FrontendMessages.getMessage("no.stay.here.message")}, 3);
                // Option 0 is the "yes, proceed" entry, so only that answer lets the user leave;
                // index 1 keeps them on the panel.
                canLeave = selectedIndex == 0;
            } catch (UserCanceledException ignored) {
                // Closing the dialog without an answer counts as staying.
                canLeave = false;
            }
        }
        return canLeave;
    }

    /**
     * @return true if user did not choose an agent
     */
    public boolean isNoAgentSelected() {
        Object selectedItem = agentComboBox.getSelectedItem();
        // The model's null entry is the placeholder, so a null selection means no agent.
        return selectedItem == null;
    }

    public boolean isIntegrated() {
        return integrated;
    }

    public boolean isAvailable() {
        return true;
    }

    private void initComponents() {
        integrateButton = new JButton(FrontendMessages.getMessage("integrate.action"));
        integrateButton.setName(MCP_INTEGRATE_BUTTON_NAME);

        DefaultComboBoxModel<McpAgent> agentModel = new DefaultComboBoxModel<>();
        // Null first entry acts as the placeholder; adding a null first element does not select
        // it, so the selection starts as null and the button stays disabled.
        agentModel.addElement(null);
        for (McpAgent agent : McpAgent.getAll()) {
            agentModel.addElement(agent);
        }

        agentComboBox = new JComboBox<>(agentModel);
        agentComboBox.setName(AGENT_DROP_DOWN_NAME);
        agentComboBox.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                // Null is swapped for the bracketed localized label; a real agent is passed on
                // unchanged and rendered by the base renderer.
                return super.getListCellRendererComponent(list,
                                                          value == null ? "[" + FrontendMessages.getMessage("select.agent.label") + "]" : value,
                                                          index, isSelected, cellHasFocus);
            }
        });

        // Stays disabled until the combo box listener sees a non-null agent.
        integrateButton.setEnabled(false);

        infoLabel = new WrappingLabel();
        infoLabel.setText(FrontendMessages.getMessage("mcp.integrations.action.info.label", new Object[]{FrontendMessages.getMessage("integrate.action")}));

        scopeGroup = new EnumRadioGroup<>(IntegrationScope.values());
        projectDirField = new JTextField();
        SelectAllUtils.install(projectDirField);
        new FileIntelliHints(projectDirField);
        browseButton = GuiHelper.bindEnabled(BrowseButton.create(), projectDirField);

        // Columns hold the label, the growing text field and the browse button, with zero gap
        // between the field and the button.
        projectDirPanel = new JPanel(new MigLayout("insets 0", "[][grow]0[]"));
        projectDirPanel.add(GuiHelper.bindEnabled(new JLabel(FrontendMessages.getMessage("mcp.integration.project.dir.label")), projectDirField));
        projectDirPanel.add(projectDirField, "growx");
        projectDirPanel.add(browseButton);

        GuiHelper.bindEnabled(projectDirField, scopeGroup.getButton(IntegrationScope.PROJECT));

        projectOptionsPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        scopeGroup.addTo(projectOptionsPanel);
        // Hidemode 3 makes a hidden row take no space, and the row is indented under the radio
        // buttons.
        projectOptionsPanel.add(projectDirPanel, "growx, hidemode 3, gapleft" + GuiSizes.getIndent());
        // Hidden at first because no agent is selected yet.
        projectOptionsPanel.setVisible(false);
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        add(infoLabel, "growx, wrap para");
        add(agentComboBox, "growx");
        add(projectOptionsPanel, "growx, hidemode 3");
        // Split 2 puts the button and the help icon in the same cell on one row.
        add(integrateButton, "split 2");
        add(new HelpIcon(HelpIcon.withHelpTopic(FrontendMessages.getMessage("mcp.integrations.more"), MCP_HELP_TOPIC),
                new JComponent[]{agentComboBox, integrateButton}));
    }

    private void addListeners() {
        agentComboBox.addActionListener(e -> {
            McpAgent agent = (McpAgent) agentComboBox.getSelectedItem();
            integrateButton.setEnabled(agent != null);
            projectOptionsPanel.setVisible(agent != null && agent.isProjectScoped());
            // Showing or hiding the options panel changes the preferred size, so the layout must
            // be redone.
            revalidate();
        });
        integrateButton.addActionListener(e -> {
            // A failed check returns before the cursor changes, and integrated stays unchanged.
            if (!validateProjectDir()) return;
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                performIntegration();
            } finally {
                // Runs in finally, so a failing installer still counts as integrated and the
                // cursor is always restored.
                integrated = true;
                parent.setCursor(Cursor.getDefaultCursor());
            }
        });
        browseButton.addActionListener(e -> chooseProjectDir());
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Invalidating the wrapping label before validate makes the layout recompute it at
                // the new width.
                infoLabel.invalidate();
                validate();
            }
        });
    }

    private boolean validateProjectDir() {
        McpAgent agent = (McpAgent) agentComboBox.getSelectedItem();
        // A directory is needed only when all three hold: an agent is chosen, it is project scoped
        // and the PROJECT radio is selected; every other case passes.
        if (agent == null || !agent.isProjectScoped() || !scopeGroup.isSelected(IntegrationScope.PROJECT)) {
            return true;
        }
        // The text is trimmed, so a field holding "   " counts as empty and takes the first alert.
        String path = projectDirField.getText().trim();
        if (path.isEmpty()) {
            projectDirField.requestFocus();
            DialogUtil.showMessage(parent, FrontendMessages.getMessage("mcp.integration.project.dir.alert"), null, 2);
            return false;
        }
        // A path that is missing or names a regular file fails here, for example "/tmp/notes.txt",
        // and focus returns to the field.
        if (!new File(path).isDirectory()) {
            projectDirField.requestFocus();
            DialogUtil.showMessage(parent, FrontendMessages.getMessage("mcp.integration.project.dir.invalid.alert"), null, 2);
            return false;
        }
        return true;
    }

    private void performIntegration() {
        McpAgent agent = (McpAgent) agentComboBox.getSelectedItem();
        if (agent != null) {
            // getProjectDir gives null unless the PROJECT radio is selected, so the agent's
            // installer receives either null or the trimmed field path.
            agent.createInstaller(getProjectDir()).install(parent);
        }
    }

    private void chooseProjectDir() {
        String path = projectDirField.getText().trim();
        // An empty field opens the chooser in the user's home directory; otherwise it opens at the
        // typed path.
        java.io.File current = path.isEmpty() ? new java.io.File(System.getProperty("user.home")) : new java.io.File(path);
        DirectoryChooser chooser = DirectoryChooser.create()
                .parent(parent)
                .currentDirectory(current)
                .title(FrontendMessages.getMessage("mcp.integration.choose.project.dir.title"));
        // The field is updated only when select returns true; otherwise its text is left as it
        // was.
        if (chooser.select()) {
            projectDirField.setText(chooser.getSelectedDirectory().getAbsolutePath());
        }
    }

    private java.io.File getProjectDir() {
        // Reads the radio group, not the agent, and does not check the path again;
        // validateProjectDir is expected to have run before this.
        return scopeGroup.isSelected(IntegrationScope.PROJECT) ?
                new java.io.File(projectDirField.getText().trim()) : null;
    }

    /**
     * Each constant's radio label comes from toString and its longer text from getDescription;
     * both messages are looked up once, when the enum is initialized.
     */
    private enum IntegrationScope implements Described {
        GLOBAL(FrontendMessages.getMessage("mcp.integration.global.radio"),
               FrontendMessages.getText("mcp.integration.global",
                            "The ZendeNo MCP integration will be available for all projects for the current user.\n")),
        PROJECT(FrontendMessages.getMessage("mcp.integration.project.radio"),
                FrontendMessages.getText("mcp.integration.project",
                             "   The MCP integration will only be available for one selected project.\n" +
                             "<p>\n" +
                             "You can repeat this integration multiple times for different projects.\n" +
                             "</p>\n"));

        private final String label;
        private final String description;

        IntegrationScope(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
