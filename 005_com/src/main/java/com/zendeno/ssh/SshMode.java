/*
 * Enum constants that each pair a localized display name, a short key and a localized description.
 * toString gives the display name, getKey the key and describe the description. getValues exposes
 * all constants to NamedEnum callers through copyValues.
 */
package com.zendeno.ssh;

import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

/**
 * Ways of reaching a remote JVM over SSH
 */
public enum SshMode implements Describable, NamedEnum {
    /**
     * The ATTACH description is built with buildHtml and then formatted, which fills its {0}
     * placeholder with a directory path. MANUAL takes its text from getText with no formatting.
     */
    ATTACH(MessageBundle.getMessage("ssh.mode.attach"), "attach", MessageBundle.buildHtml("ssh.mode.attach",
            "In this mode, ZendeNo will detect the remote platform, download the appropriate agent libraries, upload them to <tt>{0,comment:directory path}</tt> and run <tt>jpenable</tt> on the remote machine in order to get a list of JVMs that can be profiled.<br/>Discovery mode is available for HotSpot and recent OpenJ9 JVMs.")
            .format("$HOME/.zendeno14")),
    MANUAL(MessageBundle.getMessage("ssh.mode.manual"), "manual", MessageBundle.getText("ssh.mode.manual",
            "In this mode, the profiling agent <b>must already be loaded</b>, it is listening on a specific port that you configured with an integration wizard or with the jpenable command line tool."));

    private final String displayName;

    private final String id;

    private final String description;

    SshMode(String displayName, String id, String description) {
        this.displayName = displayName;
        this.id = id;
        this.description = description;
    }

    @Override
    public String describe() {
        return description;
    }

    @Override
    public String getKey() {
        return id;
    }

    /**
     * values() returns a new array on every call, so a caller may change the result without
     * touching the enum.
     */
    public SshMode[] copyValues() {
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getValues() {
        return copyValues();
    }
}
