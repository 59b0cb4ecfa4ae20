package com.zendeno.integrations.jdeveloper;

import com.zendeno.integrations.jdeveloper.ide.ProfilerSettingsPanel;

import java.util.HashMap;

import oracle.ide.config.ChangeEventSource;
import oracle.ide.config.ClientSetting;
import oracle.ide.config.IdeSettings;
import oracle.ide.panels.Navigable;
import oracle.ide.util.Copyable;

/**
 * Settings for the ZendeNo integration initialized from its counterpart in ZendeNo
 */
public class ZendeNoSettings extends ChangeEventSource implements Copyable {

    /**
     * Window policy values. Any negative value is kept free for "cancelled" by the addin.
     */
    public static final int OPEN_WINDOW_ASK = 1;
    public static final int OPEN_WINDOW_ALWAYS = 2;
    public static final int OPEN_WINDOW_REUSE = 3;

    public final static String KEY = "zendeno.settings";

    /**
     * Empty string defaults make equals comparisons against these fields safe from null.
     */
    private String timestamp = "";
    private String executable = "";
    private int openWindowPolicy = OPEN_WINDOW_ASK;
    private HashMap jvmCache = new HashMap();
    private String cacheTimestamp = "";
    private boolean useJvmpiFor15 = false;
    private boolean useInterpreted = false;

    /**
     * Get the unique instance of this settings object that is saved by JDeveloper
     *
     * @return a unique instance of ZendeNoSettings
     */
    public static ZendeNoSettings getInstance() {
        // The instance is stored in the IDE's client settings under KEY, so JDeveloper saves it
        // and returns the same object on later calls.
        ClientSetting iDEProfile = ClientSetting.findOrCreate("oracle.jdeveloper");
        ZendeNoSettings settings = (ZendeNoSettings)iDEProfile.getData(KEY);
        if (settings == null) {
            settings = new ZendeNoSettings();
            iDEProfile.putData(KEY, settings);
        }
        return settings;
    }

    /**
     * Registers this settings panel in the JDeveloper settings panel
     */
    public static void registerSettingsPanel() {
        IdeSettings.registerUI(new Navigable("ZendeNo settings", ProfilerSettingsPanel.class));
    }

    /**
     * Copy all settings to a specified object. If the object passed in is null, create a new object.
     *
     * @param copy the ZendeNoSettings instance to copy to
     * @return the object that has been copied to or created
     */
    public Object copyTo(Object copy) {
        // The timestamps are not copied, so the target keeps its own timestamp and cacheTimestamp.
        ZendeNoSettings target;
        if (copy != null)
            target = (ZendeNoSettings)copy;
        else
            target = new ZendeNoSettings();
        target.executable = executable;
        target.openWindowPolicy = openWindowPolicy;
        // The map is shared, not copied, so both objects see later changes to the cache.
        target.jvmCache = jvmCache;
        target.useJvmpiFor15 = useJvmpiFor15;
        target.useInterpreted = useInterpreted;
        target.fireChangeEvent();
        return target;
    }

    /**
     * @return the full path of the ZendeNo executable
     */
    public String getExecutable() {
        return executable;
    }

    /**
     * Set the full path of the ZendeNo executable.
     *
     * @param executable new path
     */
    public void setExecutable(String executable) {
        this.executable = executable;
    }

    /**
     * @return the OPEN_WINDOW_ policy
     */
    public int getOpenWindowPolicy() {
        return openWindowPolicy;
    }

    /**
     * Set the OPEN_WINDOW_ policy.
     *
     * @param openWindowPolicy new policy
     */
    public void setOpenWindowPolicy(int openWindowPolicy) {
        this.openWindowPolicy = openWindowPolicy;
    }

    /**
     * @return the integration parameters cache
     */
    public HashMap getJvmCache() {
        return jvmCache;
    }

    /**
     * Set the parameter cache.
     *
     * @param jvmCache the new parameter cache
     */
    public void setJvmCache(HashMap jvmCache) {
        this.jvmCache = jvmCache;
    }

    /**
     * @return the timestamp of the executable that the profiler settings-
     * related fields are based on
     */
    public String getCacheTimestamp() {
        return cacheTimestamp;
    }

    /**
     * Get the timestamp of the settings taken over from ZendeNo
     *
     * @return the settings timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Set the ZendeNo settings timestamp
     *
     * @param timestamp the new settings timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Set the timestamp the cached fields are based on.
     *
     * @param cacheTimestamp the current timestamp of the executable
     */
    public void setCacheTimestamp(String cacheTimestamp) {
        this.cacheTimestamp = cacheTimestamp;
    }

    public boolean isUseJvmpiFor15() {
        return useJvmpiFor15;
    }

    public void setUseJvmpiFor15(boolean useJvmpiFor15) {
        this.useJvmpiFor15 = useJvmpiFor15;
    }

    public boolean isUseInterpreted() {
        return useInterpreted;
    }

    public void setUseInterpreted(boolean useInterpreted) {
        this.useInterpreted = useInterpreted;
    }

    /**
     * Store all changed settings
     */
    public void save() {
        // Saving only fires a change event; the IDE persists the settings it holds in response.
        fireChangeEvent();
    }

}
