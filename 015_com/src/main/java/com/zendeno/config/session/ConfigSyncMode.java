/*
 * Enumerates how a changed profiling config file reaches the profiled side: manual copying, SSH to
 * a remote directory, copying to a local directory, or running a command. Each constant carries an
 * XML string, a separate numeric id string, a label returned by toString, and HTML help text.
 */
package com.zendeno.config.session;

import com.welneria.framework.config.HelpProvider;
import com.welneria.framework.config.IdMatcher;
import com.welneria.framework.util.XmlEnum;

import java.util.Objects;

public enum ConfigSyncMode implements HelpProvider, XmlEnum, IdMatcher {

    /**
     * Declaration order differs from id order; the ids run 1, 4, 2, 3.
     */
    MANUAL("manual",
            "1",
            "Manual synchronization",
            "After you change your profiling settings, you have to copy the config file yourself if you want the new settings to become active for the next profiling run."),
    SSH("ssh",
            "4",
            "Copy with SSH to remote directory",
            "This mode is only available, if the session connects to a remote machine via SSH. The config file is copied via SSH to the specified directory on the remote machine."),
    COPY("copy",
            "2",
            "Copy config file to directory",
            "When the profiling settings are changed, the config file is copied to the specified directory on the local machine."),
    COMMAND("command",
            "3",
            "Execute command",
            "Execute am arbitrary command when the profiling settings are changed. For example you could invoke <tt>ssh</tt> to copy the config file to a remote computer.<p>No terminal window is shown during the execution. If you have to show a terminal window on Windows, you can use</p><p><tt>cmd.exe /C \"start /WAIT cmd.exe /C [your command here]\"</tt></p><p>You can use the variable <tt>$CONFIG</tt> to <b>reference the local config file</b>.");

    private String xmlValue;
    private String id;
    private String label;
    private String help;

    ConfigSyncMode(String xmlValue, String id, String label, String help) {
        this.xmlValue = xmlValue;
        this.id = id;
        this.label = label;
        this.help = help;
    }

    @Override
    public String getHelp() {
        return this.help;
    }

    @Override
    public String getXMLValue() {
        return this.xmlValue;
    }

    public ConfigSyncMode[] getAll() {
        return ConfigSyncMode.values();
    }

    @Override
    public boolean matches(String xmlID) {
        // Matches on the id, not the XML value, so matches("2") selects COPY. A null argument
        // never matches, since every id here is set.
        return id != null && Objects.equals(id, xmlID);
    }

    public String toString() {
        return this.label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return this.getAll();
    }
}
