package com.zendeno.integrations.idea.settings;

import com.zendeno.integrations.idea.runner.RunDescriptor;

/**
 * The JVM of a remote run: its platform, vendor, version and whether it is a 64 bit JVM, as chosen in the JVM
 * dialog of the {@link SettingsEditorPanel}.
 */
class JvmSettings implements RunDescriptor {
    private final String platform;
    private final String vendor;
    private final String version;
    private final boolean x64;

    JvmSettings(String platform, String vendor, String version, boolean x64) {
        this.platform = platform;
        this.vendor = vendor;
        this.version = version;
        this.x64 = x64;
    }

    String getPlatform() {
        return platform;
    }

    String getVendor() {
        return vendor;
    }

    String getVersion() {
        return version;
    }

    boolean isX64() {
        return x64;
    }

    /**
     * The text of the JVM field: platform, vendor and version.
     */
    String getDisplayName() {
        return platform + ", " + vendor + ' ' + version + (x64 ? " (64 bit)" : "");
    }

    public String getKey() {
        return getDisplayName();
    }

    public boolean isValid() {
        return platform != null;
    }
}
