package com.zendeno.config.session;

import com.welneria.framework.config.IdMatcher;
import com.welneria.framework.util.XmlEnum;
import com.install4j.api.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// Session types, each belonging to a launch mode.
public enum SessionType implements XmlEnum, IdMatcher {

    /**
     * UNKNOWN has a null id, so matches never selects it, and its null mode keeps it out of
     * forMode for both real modes.
     */
    UNKNOWN("", null, "unknown", null, null),
    LOCAL_ATTACH("local", "6", "Select from all local JVMs", "session_local_attach_16.png", LaunchMode.ATTACH),
    REMOTE_ATTACH("remote", "2", "Attach to remote JVM", "session_remote_attach_16.png", LaunchMode.ATTACH),
    APPLICATION("launch", "1", "Application", "session_application_16.png", LaunchMode.LAUNCH),
    WEBSTART("webStart", "5", "Web Start", "session_webstart_16.png", LaunchMode.LAUNCH),
    /**
     * Attach to a JVM in a Kubernetes pod. It has no id, so matches never selects it, and it
     * reuses the remote-attach icon.
     */
    KUBERNETES("kubernetes", null, "Kubernetes", "session_remote_attach_16.png", LaunchMode.ATTACH);

    /**
     * Returns the types of the given mode in declaration order; on macOS WEBSTART is dropped
     * unless the system property zendeno.test is true.
     */
    public static SessionType[] forMode(LaunchMode mode) {
        List types = new ArrayList();
        for (SessionType sessionType : SessionType.values()) {
            if (sessionType.getMode() == mode && (!Util.isMacOS() || sessionType != WEBSTART || Boolean.getBoolean("zendeno.test"))) {
                types.add(sessionType);
            }
        }

        return (SessionType[]) types.toArray(new SessionType[0]);
    }

    private String xmlValue;
    private String id;
    private String label;
    private String iconPath;
    private LaunchMode mode;

    SessionType(String xmlValue, String id, String label, String iconPath, LaunchMode mode) {
        this.xmlValue = xmlValue;
        this.id = id;
        this.label = label;
        this.iconPath = iconPath;
        this.mode = mode;
    }

    public LaunchMode getMode() {
        return mode;
    }

    public String getIconPath() {
        return iconPath;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public SessionType[] getAll() {
        return SessionType.values();
    }

    /**
     * A null id never matches, so only the four concrete types can be chosen by id.
     */
    @Override
    public boolean matches(String xmlID) {
        return id != null && Objects.equals(id, xmlID);
    }

    public String toString() {
        return this.label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAll();
    }
}
