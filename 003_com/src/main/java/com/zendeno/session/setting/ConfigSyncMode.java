/*
 * Lists the ways a changed config file is propagated: manual, SSH, local copy or a command. Each
 * constant carries a stored id, an older numeric code, a localized label and an HTML description
 * with a built-in fallback text. getConfigValue stores the id, matchesLegacyValue recognizes the
 * numeric code from older configs, and toString returns the label for display.
 */
package com.zendeno.session.setting;

import com.welneria.framework.options.ConfigEnum;
import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.options.LegacyValueEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum ConfigSyncMode implements LegacyValueEnum, DescribedEnum, ConfigEnum {
    /**
     * Declaration order and the numeric codes do not follow each other: SSH is second but has code
     * "4". Legacy lookup compares codes, not positions.
     */
    MANUAL("manual", "1",
            MessageBundle.getMessage("config.sync.mode.manual.radio"),
            MessageBundle.getText("config.sync.mode.manual", "After you change your profiling settings, you have to copy the config file yourself if you want the new settings to become active for the next profiling run.")
    ),
    SSH("ssh", "4",
            MessageBundle.getMessage("config.sync.mode.ssh.radio"),
            MessageBundle.getText("config.sync.mode.ssh", "This mode is only available if the session connects to a remote machine via SSH. The config file is copied via SSH to the specified directory on the remote machine.")
    ),
    COPY("copy", "2",
            MessageBundle.getMessage("config.sync.mode.copy.radio"),
            MessageBundle.getText("config.sync.mode.copy", "When the profiling settings are changed, the config file is copied to the specified directory on the local machine.")
    ),
    COMMAND("command", "3",
            MessageBundle.getMessage("config.sync.mode.command.radio"),
            MessageBundle.getText("config.sync.mode.command", "Execute an arbitrary command when the profiling settings are changed. For example, you could invoke <tt>ssh</tt> to copy the config file to a remote computer.<p>No terminal window is shown during the execution. If you have to show a terminal window on Windows, you can use</p><p><tt>cmd.exe /C \"start /WAIT cmd.exe /C [your command here]\"</tt></p><p>You can use the variable <tt>$CONFIG</tt> to <b>reference the local config file</b>.</p>")
    ),
    ;


    /**
     * id is the current stored form of the mode, while code is the older numeric form that
     * matchesLegacyValue accepts.
     */
    private final String id;
    private final String code;
    private final String label;
    private final String description;

    ConfigSyncMode(String id, String code, String label, String description) {
        this.id = id;
        this.code = code;
        this.label = label;
        this.description = description;
    }


    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getConfigValue() {
        return id;
    }

    public ConfigSyncMode[] getAll() {
        return ConfigSyncMode.values();
    }

    @Override
    public boolean matchesLegacyValue(String s) {
        // The null guard makes a constant without a code never match, not even a null input. Here
        // every constant has a code, so for example "3" matches only COMMAND.
        return code != null && Objects.equals(code, s);
    }

    @Override
    public String toString() {
        return this.label;
    }

    @Override
    public Enum[] getEnumValues() {
        return getAll();
    }
}
