/*
 * Defines the three probe categories, each with a display title, a short key, titles for the
 * settings and recording views, and a description. Every text except the key is fetched from
 * MessageBundle once, when the enum class is initialized. toString and getDisplayName both return
 * the title, so string conversion of a constant shows the bundle text.
 */
package com.zendeno.settings;

import com.zendeno.backend.MessageBundle;

public enum ProbeCategory {
    DATABASES(MessageBundle.getMessage("category.database.probes"), "databases",
            MessageBundle.getMessage("category.settings.database.probes"),
            MessageBundle.getMessage("category.record.database.probes"),
            MessageBundle.getMessage("category.description.database.probes")) {
    },
    HTTP_RPC_JEE(MessageBundle.getMessage("category.http.rpc.jee.probes"), "http",
            MessageBundle.getMessage("category.settings.http.rpc.jee.probes"),
            MessageBundle.getMessage("category.record.http.rpc.jee.probes"),
            MessageBundle.getMessage("category.description.http.rpc.jee.probes")) {
    },
    JVM_AND_CUSTOM(MessageBundle.getMessage("category.jvm.probes"), "probes",
            MessageBundle.getMessage("category.settings.jvm.probes"),
            MessageBundle.getMessage("category.record.jvm.probes"),
            MessageBundle.getMessage("category.description.jvm.probes")) {
    };

    private final String title;
    private final String key;
    private final String settingsTitle;
    private final String recordTitle;
    private final String description;

    ProbeCategory(String title, String key, String settingsTitle, String recordTitle, String description) {
        this.title = title;
        this.key = key;
        this.settingsTitle = settingsTitle;
        this.recordTitle = recordTitle;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the same value as getKey.
     */
    public String getAltKey() {
        return key;
    }

    /**
     * Compares by identity, which is sufficient for enum constants.
     */
    public boolean isJvmAndCustom() {
        return this == JVM_AND_CUSTOM;
    }

    @Override
    public String toString() {
        return title;
    }

    public String getDisplayName() {
        return title;
    }

    public String getSettingsTitle() {
        return settingsTitle;
    }

    public String getRecordTitle() {
        return recordTitle;
    }

    public String getDescription() {
        return description;
    }
}
