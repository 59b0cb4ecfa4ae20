/*
 * Lists the ways the profiling config file is brought to its target after settings change. Each
 * way has a key, a numeric code string, a bundle label and an HTML description. The enum only
 * carries this data, and matchesCode maps a code string back to a constant, as an alternative to
 * the key.
 */
package com.zendeno.profiling.options;

import com.welneria.framework.config.CodeMatcher;
import com.welneria.framework.config.Described;
import com.welneria.framework.config.PersistentEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum ConfigSyncMode implements Described, PersistentEnum, CodeMatcher {

    /**
     * The codes do not follow declaration order: MANUAL is "1", COPY "2", COMMAND "3" and SSH "4".
     * Reordering the constants changes the order of values() but not the code each constant
     * matches.
     */
    MANUAL("manual", "1", MessageBundle.getMessage("config.sync.mode.manual.radio"),
           MessageBundle.getText("config.sync.mode.manual", "After you change your profiling settings, " +
                                                 "you have to copy the config file yourself if " +
                                                 "you want the new settings to become active for the next profiling run.")),

    SSH("ssh", "4", MessageBundle.getMessage("config.sync.mode.ssh.radio"),
        MessageBundle.getText("config.sync.mode.ssh", "This mode is only available if the session connects " +
                                           "to a remote machine via SSH. The config file is copied " +
                                           "via SSH to the specified directory on the remote machine.")),

    COPY("copy", "2", MessageBundle.getMessage("config.sync.mode.copy.radio"),
         MessageBundle.getText("config.sync.mode.copy", "When the profiling settings are changed, " +
                                             "the config file is copied to the specified directory " +
                                             "on the local machine.")),

    COMMAND("command", "3", MessageBundle.getMessage("config.sync.mode.command.radio"),
            MessageBundle.getText("config.sync.mode.command", "Execute an arbitrary command when the " +
                                                   "profiling settings are changed. " +
                                                   "For example, you could invoke <tt>ssh</tt> " +
                                                   "to copy the config file to a remote computer." +
                                                   "<p>No terminal window is shown during the " +
                                                   "execution. If you have to show a terminal window " +
                                                   "on Windows, you can use</p>" +
                                                   "<p><tt>cmd.exe /C \"start /WAIT cmd.exe /C [your command here]\"</tt></p>" +
                                                   "<p>You can use the variable <tt>$CONFIG</tt> " +
                                                   "to <b>reference the local config file</b>.</p>"));

    /**
     * key is what getKey returns, and code is the separate identifier that matchesCode checks.
     */
    private final String key, code, label, description;

    private ConfigSyncMode(String key, String code, String label, String description) {
        this.key = key;
        this.code = code;
        this.label = label;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ConfigSyncMode[] getValues() {
        return values();
    }

    @Override
    public boolean matchesCode(String str) {
        // The comparison is exact and case-sensitive: "3" matches COMMAND, while " 3", "03" or
        // null match no constant.
        return code != null && Objects.equals(code, str);
    }

    @Override
    public String toString() {
        // toString gives the bundle label rather than the key, so text built from the constant
        // shows the localized label.
        return label;
    }

}
