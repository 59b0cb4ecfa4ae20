/*
 * Lists the quickstart choices, each with a label and a description taken from message keys, and
 * turns them into command links in two fixed groups of three. Each link carries its enum constant,
 * so code handling the click can pass that constant to a panel's onOption.
 */
package com.zendeno.frontend.start;

import com.welneria.framework.gui.IconSizes;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkGroup;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;

import java.util.List;

import javax.swing.Icon;

public enum QuickstartOption {
    IDE(FrontendMessages.getMessage("quickstart.option.ide"), FrontendMessages.getText("quickstart.option.ide", """
        Profiling your app is as easy as running it. ZendeNo offers integrations into IntelliJ IDEA, VS Code, Eclipse and NetBeans.""")),
    AI_AGENT(FrontendMessages.getMessage("quickstart.option.ai.agent"), FrontendMessages.getText("quickstart.option.ai.agent", """
        Use ZendeNo with AI agents such as Claude, Gemini CLI, Codex or Junie via the ZendeNo MCP server.""")),
    APPSERVER(FrontendMessages.getMessage("quickstart.option.appserver"), FrontendMessages.getText("quickstart.option.appserver", """
        ZendeNo features extensive support for all major application servers. Both application servers running on this computer and on remote computers are supported.""")),
    STARTCENTER(FrontendMessages.getMessage("quickstart.option.startcenter"), FrontendMessages.getText("quickstart.option.startcenter", """
        ZendeNo comes with several pre-configured demo sessions. You can start them to explore ZendeNo's features.""")),
    LOCAL_ATTACH(FrontendMessages.getMessage("quickstart.option.local.attach"), FrontendMessages.getText("quickstart.option.local.attach", """
        ZendeNo can attach to JVMs running locally or remotely and profile them on the fly. Some features are not supported in attach mode.""")),
    SNAPSHOT(FrontendMessages.getMessage("quickstart.option.snapshot"), FrontendMessages.getText("quickstart.option.snapshot", """
        ZendeNo can save snapshots with all profiling results that can be opened later on. Also, it can open HPROF and PHD snapshots."""));

    /**
     * An enum's static field is set only after its constants are built, so the constructor cannot
     * use it; it is read only in toCommandLink.
     */
    private static final Icon ICON = Dialogs.loadIconSet("quickstart_item.svg").getIcon(IconSizes.MEDIUM);

    /**
     * The integrate group holds IDE, AI_AGENT and APPSERVER, and the profile group holds
     * STARTCENTER, LOCAL_ATTACH and SNAPSHOT, in that order.
     */
    public static List<CommandLinkGroup> buildGroups() {
        return List.of(
            new CommandLinkGroup(com.zendeno.frontend.FrontendMessages.getMessage("quickstart.group.integrate"), List.of(
                IDE.toCommandLink(),
                AI_AGENT.toCommandLink(),
                APPSERVER.toCommandLink())),
            new CommandLinkGroup(com.zendeno.frontend.FrontendMessages.getMessage("quickstart.group.profile"), List.of(
                STARTCENTER.toCommandLink(),
                LOCAL_ATTACH.toCommandLink(),
                SNAPSHOT.toCommandLink())));
    }

    private final String label;
    private final String description;

    QuickstartOption(String label, String description) {
        this.label = label;
        this.description = description;
    }

    /**
     * The constant itself is the link's value, and every link shares the same icon.
     */
    public CommandLink toCommandLink() {
        CommandLink result = new CommandLink(label, this).withDescription(description);
        result.setIcon(ICON);
        return result;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the label, so text built from a constant shows the readable label rather than the
     * constant name.
     */
    @Override
    public String toString() {
        return label;
    }
}
