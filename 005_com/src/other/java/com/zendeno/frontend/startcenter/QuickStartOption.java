/*
 * Lists the quick-start choices, each with a title and description fetched through Messages2, and
 * turns them into CommandLink entries that share one icon. toCommandLinks builds one link per
 * constant in declaration order, and each link holds its own constant as the value given to
 * CommandLink. Only STARTCENTER is marked as the default link.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.commandlink.CommandLink;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Messages2;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public enum QuickStartOption
{
    STARTCENTER(
            Messages2.getString("quickstart.option.startcenter"),
            Messages2.getString("quickstart.option.startcenter",
                    "ZendeNo comes with several pre-configured demo sessions. You can start them to explore ZendeNo's features.")
    ),
    LOCAL_ATTACH(
            Messages2.getString("quickstart.option.local.attach"),
            Messages2.getString("quickstart.option.local.attach",
                    "ZendeNo can attach to JVMs running locally or remotely and profile them on the fly. Some features are not supported in attach mode.")
    ),
    APPSERVER(
            Messages2.getString("quickstart.option.appserver"),
            Messages2.getString("quickstart.option.appserver",
                    "ZendeNo features extensive support for all major application servers. Both application servers running on this computer and on remote computers are supported.")),
    SNAPSHOT(
            Messages2.getString("quickstart.option.snapshot"),
            Messages2.getString("quickstart.option.snapshot",
                    "ZendeNo can save snapshots with all profiling results that can be opened later on. Also, it can open "
                            + "HPROF and PHD snapshots."))
    ;

    /**
     * Loaded once when the enum is initialized and shared by every link.
     */
    private static final Icon ICON = Dialogs.loadIcon("quickstart_item_24.png");

    public static List<CommandLink> toCommandLinks()
    {
        // With the four constants this yields four links, STARTCENTER first and SNAPSHOT last.
        List<CommandLink> result = new ArrayList<>();
        for (QuickStartOption option : values()) {
            result.add(option.toCommandLink());
        }
        return result;
    }

    private final String title;
    private final String description;

    QuickStartOption(String title, String description)
    {
        this.title = title;
        this.description = description;
    }

    public CommandLink toCommandLink()
    {
        CommandLink result = new CommandLink(title, this).withDescription(description);
        result.setIcon(ICON);
        // Exactly one link, STARTCENTER's, is flagged; the others keep CommandLink's default.
        if (this == STARTCENTER) {
            result.setDefault(true);
        }
        return result;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public String toString()
    {
        // Returning the title lets lists and combo boxes show the option text rather than the
        // constant name.
        return title;
    }
}
