package com.zendeno.config.ssh;

import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config.SshConfig;
import com.zendeno.ssh.SshConnectionSettings;

import org.jdom2.Element;

/**
 * The SSH route to a profiled JVM as the tunnel wizard edits it. Its final target is the profiling
 * port, 8849 by default. A session keeps its route as {@link SshConnectionSettings}, which is
 * written in the same XML form, so the two are converted through that form.
 */
public class ProfilerSshSettings extends RemoteConfig {

    public static final int DEFAULT_PROFILING_PORT = 8849;

    private static final String SSH_ELEMENT_NAME = "ssh";
    private static final String ENTRY_ELEMENT_NAME = "entry";

    @Override
    protected int getDefaultPort() {
        return DEFAULT_PROFILING_PORT;
    }

    /**
     * @return a new route with the values of the given host settings
     */
    public static ProfilerSshSettings of(SshConfig hostSettings) {
        Element element = new Element(SSH_ELEMENT_NAME);
        hostSettings.writeSettings(element);
        ProfilerSshSettings settings = new ProfilerSshSettings();
        settings.read(element);
        return settings;
    }

    /**
     * @return new host settings with the values of the given route; the mode of the current host
     * settings is kept
     */
    public static SshConnectionSettings toHostSettings(RemoteConfig config, SshConnectionSettings current) {
        Element element = new Element(SSH_ELEMENT_NAME);
        config.write(element);
        // The host settings read every child element as a hop, so only the hops may stay; the
        // OpenSSH element has no counterpart there.
        element.getChildren().removeIf(child -> !ENTRY_ELEMENT_NAME.equals(child.getName()));
        // Read into fresh settings: values equal to their defaults are not written, so they must
        // fall back to the defaults, not to the old values.
        SshConnectionSettings settings = new SshConnectionSettings();
        settings.readSettings(element);
        if (current != null) {
            settings.setMode(current.getMode());
        }
        return settings;
    }
}
