/*
 * Start-center panel with three integration buttons, each wired to an action from the owning
 * window, plus explanatory labels beside them. Its panel type is TYPE_NONE, so the buttons' own
 * actions do the work rather than the shared open action. onOption lets a quickstart choice press
 * the matching button.
 */
package com.zendeno.frontend.start;

import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrontendWindow;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class IntegrationPanel extends ActionPanel {
    public static final String IDE_INTEGRATION_PROPERTY = "ideIntegration";
    public static final String MCP_INTEGRATION_PROPERTY = "mcpIntegration";
    public static final String SERVER_INTEGRATION_PROPERTY = "serverIntegration";

    public static final String INTEGRATION_TITLE = wrapHtml(
        FrontendMessages.getMessage("startcenter.new.integration.toolbar.3"));

    private static final Icon IDE_ICON = DialogUtil.loadIcon("ide_integration_large.svg");
    private static final Icon SERVER_ICON = DialogUtil.loadIcon("server_integration_large.svg");
    private static final Icon MCP_ICON = DialogUtil.loadIcon("probe_ai.svg");

    private JButton ideButton;
    private JButton serverButton;
    private JButton mcpButton;

    /**
     * The buttons must exist before layoutComponents adds them.
     */
    public IntegrationPanel(FrontendWindow owner, StartCenterDialog controller) {
        super(owner, controller);
        createButtons();
        layoutComponents();
    }

    @Override
    public String getNodeTitle() {
        return INTEGRATION_TITLE;
    }

    private void createButtons() {
        FrontendWindow f = getOwner();

        // Button names reuse the property constants, so each button can be found by name.
        ideButton = createButton(f.getIdeIntegrationAction());
        ideButton.setIcon(IDE_ICON);
        ideButton.setName(IDE_INTEGRATION_PROPERTY);
        styleButton(ideButton);

        serverButton = createButton(f.getServerIntegrationAction());
        // Only the server button takes its text from a message key; the other two keep the text
        // their actions supply.
        serverButton.setText(FrontendMessages.getMessage("startcenter.server.integration.action"));
        serverButton.setIcon(SERVER_ICON);
        serverButton.setName(SERVER_INTEGRATION_PROPERTY);
        styleButton(serverButton);

        mcpButton = createButton(f.getMcpIntegrationAction());
        mcpButton.setIcon(MCP_ICON);
        mcpButton.setName(MCP_INTEGRATION_PROPERTY);
        styleButton(mcpButton);
    }

    /**
     * Puts the text under the icon and sets FlatLaf margins of 10 pixels top and bottom and 14
     * left and right.
     */
    private void styleButton(JButton button) {
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.putClientProperty("FlatLaf.style", "margin: 10,14,10,14");
    }

    private void layoutComponents() {
        // Two columns, with buttons in the first and labels in the second; wrap starts a new row
        // after the last column, and the header spans both.
        setLayout(new MigLayout("wrap, insets n n 0 n", "[fill]para[grow, fill]"));
        add(new HtmlLabel(FrontendMessages.getText("ide.integration.header", """
            Instead of attaching to a running JVM or starting a profiling session from ZendeNo, you can also integrate ZendeNo into your IDE or your
            application server start script.
            """)), "spanx, wrap para");
        add(ideButton);
        add(new HtmlLabel(FrontendMessages.getText("ide.integration.footer", """
            To start profiling sessions directly from the IDE, install the ZendeNo IDE integration for IntelliJ IDEA, VS Code,
            eclipse or Netbeans.<p>
            You will also get source code navigation from ZendeNo into the IDE.
            </p>
            """)), "wrap unrel");
        add(serverButton);
        add(new HtmlLabel(FrontendMessages.getMessage("new.session.integration.wizards.label")), "wrap unrel");
        add(mcpButton);
        add(new HtmlLabel(FrontendMessages.getText("mcp.integration.footer", """
            To use ZendeNo with AI agents such as Claude, Gemini CLI, Codex or Junie,
            configure the ZendeNo MCP server in your AI agent.
            """)), "wrap unrel");

        // An empty panel with push takes the leftover space, so the rows stay at the top.
        add(new JPanel(), "push");
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.TYPE_NONE;
    }

    /**
     * Each matching quickstart option clicks its button later on the event queue, after the
     * current event handling finishes; any other option does nothing here.
     */
    @Override
    public void onOption(QuickstartOption option) {
        super.onOption(option);
        if (option == QuickstartOption.APPSERVER) {
            SwingUtilities.invokeLater(() -> serverButton.doClick());
        } else if (option == QuickstartOption.IDE) {
            SwingUtilities.invokeLater(() -> ideButton.doClick());
        } else if (option == QuickstartOption.AI_AGENT) {
            SwingUtilities.invokeLater(() -> mcpButton.doClick());
        }
    }

    /**
     * Returns false, unlike the base default of true.
     */
    @Override
    public boolean isDecorated() {
        return false;
    }
}
