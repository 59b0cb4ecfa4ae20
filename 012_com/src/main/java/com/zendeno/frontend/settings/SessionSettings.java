package com.zendeno.frontend.settings;

import com.zendeno.agent.probe.ProbeConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The settings of a profiling session, with an entry for each probe, keyed by the probe's config
 * key. Where they are kept is up to the session, which writes them.
 */
public abstract class SessionSettings {

    public abstract ProbeEntry getProbeEntry(String configKey);

    protected abstract void write() throws IOException;

    /**
     * Writes the settings of the session, so that changes made while profiling are kept.
     */
    public static void save(SessionSettings settings) {
        try {
            settings.write();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public interface ProbeEntry {

        ProbeConfiguration getSettings();
    }
}
