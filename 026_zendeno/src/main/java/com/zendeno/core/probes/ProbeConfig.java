package com.zendeno.core.probes;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.builtin.FilteredMethodsSettings;
import com.zendeno.agent.probe.builtin.JdbcProbeSettings;
import com.zendeno.agent.probe.builtin.httpserver.HttpServerProbeSettings;
import com.zendeno.agent.probe.hibernate.JpaProbeConfiguration;
import com.zendeno.agent.probe.httpclient.HttpClientProbeSettings;
import com.zendeno.agent.probe.mongo.MongoProbeConfig;
import com.zendeno.agent.probe.settings.JmsProbeSettings;
import com.zendeno.agent.probe.settings.RmiProbeSettings;
import com.zendeno.core.Probe;
import com.zendeno.config.splitting.ExpressionSettings;
import com.zendeno.config.splitting.SplitScriptSettings;
import com.zendeno.core.entries.NamedProbeEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of one built-in probe in a session: whether it is enabled, whether it records
 * single events and whether it annotates its payloads into the call tree. The id is the agent's
 * probe name (com.zendeno.core.Probe.getId()). A new configuration is enabled and records neither
 * events nor annotations.
 */
public class ProbeConfig {

    private final String id;
    private boolean enabled = true;
    private boolean recordEvents = false;
    private boolean annotatePayloads = false;
    private ProbeConfiguration settings;
    private final Map<String, NamedProbeEntry> entries = new LinkedHashMap<>();
    private boolean[] recordingFlags;
    private final Map<String, SplitScriptSettings> scriptSets = new LinkedHashMap<>();

    public ProbeConfig(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRecordEvents() {
        return recordEvents;
    }

    public void setRecordEvents(boolean recordEvents) {
        this.recordEvents = recordEvents;
    }

    public boolean isAnnotatePayloads() {
        return annotatePayloads;
    }

    public void setAnnotatePayloads(boolean annotatePayloads) {
        this.annotatePayloads = annotatePayloads;
    }

    /**
     * The probe's own settings, made on first use for the probes that have some: the exception
     * probe, JDBC, HTTP server and client, JMS, RMI, MongoDB and JPA. Null for the other probes.
     */
    public ProbeConfiguration getSettings() {
        if (settings == null) {
            Probe probe = Probe.forName(id);
            if (probe != null) {
                switch (probe) {
                    case EXCEPTIONS:
                        settings = new FilteredMethodsSettings();
                        break;
                    case JDBC:
                        settings = new JdbcProbeSettings();
                        break;
                    case HTTP_SERVER:
                        settings = new HttpServerProbeSettings();
                        break;
                    case HTTP_CLIENT:
                        settings = new HttpClientProbeSettings();
                        break;
                    case JMS:
                        settings = new JmsProbeSettings();
                        break;
                    case RMI:
                        settings = new RmiProbeSettings();
                        break;
                    case MONGO_DB:
                        settings = new MongoProbeConfig();
                        break;
                    case PERSISTENCE:
                        settings = new JpaProbeConfiguration();
                        break;
                    default:
                        break;
                }
            }
        }
        return settings;
    }

    /**
     * The entry stored under the key, made empty on first use.
     */
    public NamedProbeEntry getEntry(String key) {
        return entries.computeIfAbsent(key, k -> new NamedProbeEntry(k, ""));
    }

    /**
     * The entry an editor falls back to: it refers to the definition of the same name if the
     * session has one, else it is empty.
     */
    public NamedProbeEntry getDefaultEntry(String key, List<String> definitionNames) {
        return new NamedProbeEntry(key, definitionNames.contains(key) ? key : "");
    }

    /**
     * Extra recording options of the probe by index; the JDBC probe has one, recording open
     * connections. The other probes have none.
     */
    public boolean[] getRecordingFlags() {
        if (recordingFlags == null) {
            recordingFlags = new boolean[Probe.JDBC.getId().equals(id) ? 1 : 0];
        }
        return recordingFlags;
    }

    public void setRecordingFlag(boolean value, int index) {
        getRecordingFlags()[index] = value;
    }

    /**
     * The scripts stored under the key, such as the URL splitting scripts of the HTTP server
     * probe; an empty set on first use.
     */
    public SplitScriptSettings getScriptSet(String key) {
        return scriptSets.computeIfAbsent(key, k -> new SplitScriptSettings());
    }

    /**
     * The definitions the scripts of the key can use: the given definition names.
     */
    public ExpressionSettings getScriptDefinitions(String key, List<String> definitionNames) {
        return new ExpressionSettings(definitionNames);
    }
}
