/*
 * Lists the choices of the quick-start screen, each with a title and a longer description, and
 * turns them into command-link buttons that carry the constant itself. toString returns the title,
 * so a constant shows its title wherever it is displayed as text.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.zendeno.frontend.FrontendUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public enum StartType {
    STARTCENTER("Profile a demo session or a saved session", "ZendeNo comes with several pre-configured demo sessions. You can start them to explore ZendeNo's features."),
    LOCAL_ATTACH("Attach to a running JVM", "ZendeNo can attach to JVMs running locally or remotely and profile them on the fly. Some features are not supported in attach mode."),
    APPSERVER("Profile an application server, locally or remotely", "ZendeNo features extensive support for all major application servers. Both application servers running on this computer and on remote computers are supported."),
    SNAPSHOT("Open a snapshot", "ZendeNo can save snapshots with all profiling results that can be opened later on. Also, it can open HPROF and PHD snapshots.");
    
    /**
     * A single icon, loaded once and shared by every link.
     */
    private static final Icon ICON = FrontendUtil.loadIcon("quickstart_item_24.png");
    private String description;
    private String title;

    public static List<CommandLinkButton> createCommandLinks() {
        ArrayList arrayList = new ArrayList();
        // Produces one link per constant, in declaration order.
        for (StartType startType : values()) {
            arrayList.add(startType.toCommandLink());
        }
        return arrayList;
    }

    private StartType(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public CommandLinkButton toCommandLink() {
        // The constant is passed in as the link's value, so each link carries the choice it stands
        // for.
        CommandLinkButton link = new CommandLinkButton(this.title, this).withDescription(this.description);
        link.setIcon(ICON);
        if (this == STARTCENTER) {
            // STARTCENTER is the only constant marked as the default choice.
            link.setDefaultChoice(true);
        }
        return link;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        return this.title;
    }
}
