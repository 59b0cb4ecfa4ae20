/*
 * Keeps the path of an executable, a timestamp and a new-window flag in the NetBeans module
 * preferences, under keys prefixed "zendeno.". The constructor runs load, which reads the stored
 * values and may then replace the executable and timestamp with those from zendeno.properties in
 * the NetBeans user directory. Setters change only the in-memory fields, so callers must run save
 * to persist them.
 */
package com.zendeno.integrations.netbeans.profiling;

import com.zendeno.integrations.netbeans.ZendeNoModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

public class ExecutableLocator {
    private static final String KEY_PREFIX = "zendeno.";
    
    private static final String EXECUTABLE_KEY = KEY_PREFIX + "executable";
    private static final String TIMESTAMP_KEY = KEY_PREFIX + "timestamp";
    private static final String OPEN_NEW_WINDOW_KEY = KEY_PREFIX + "openNewWindow";
    
    private static ExecutableLocator instance;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static ExecutableLocator getInstance() {
        if (instance == null) {
            instance = new ExecutableLocator();
        }
        
        return instance;
    }
    
    /**
     * Field initializers run before this body, so load sees an empty executable and false as its
     * defaults.
     */
    public ExecutableLocator() {
        load();
    }
    
    private String executable = "";
    private String timestamp;
    private boolean openNewWindow = false;

    public String getExecutable() {
        return executable;
    }

    /**
     * Not persisted until save is called.
     */
    public void setExecutable(String executable) {
        this.executable = executable;
    }
    
    public boolean isOpenNewWindow() {
        return openNewWindow;
    }

    public void setOpenNewWindow(boolean openNewWindow) {
        this.openNewWindow = openNewWindow;
    }

    public void load() {
        Preferences prefs = getPreferences();
        // Each current field value serves as the default, so a missing key leaves that field
        // unchanged.
        executable = prefs.get(EXECUTABLE_KEY, executable);
        timestamp = prefs.get(TIMESTAMP_KEY, timestamp);
        openNewWindow = prefs.getBoolean(OPEN_NEW_WINDOW_KEY, openNewWindow);
        
        // Take the executable from zendeno.properties in the user dir
        // if none is stored yet or the file carries a different timestamp
        String uprops = System.getProperty("netbeans.user");
        if (uprops != null) {
            File jprops = new File(uprops, "zendeno.properties");
            if (jprops.exists()) {
                try {
                    Properties props = new Properties();
                    // If opening or reading the file fails, the exception is ignored and the
                    // preference values stay in effect.
                    try (FileInputStream inStream = new FileInputStream(jprops)) {
                        props.load(inStream);
                    }
                    
                    String newTimestamp = props.getProperty("timestamp");
                    String newExecutable = props.getProperty("zendenoExecutable");
                    
                    // For example, stored "a" and file "b" adopt the file's values, while matching
                    // timestamps with a non-empty stored executable keep the stored one.
                    if (newTimestamp != null && newExecutable != null && (timestamp == null || executable == null || executable.isEmpty() || !timestamp.equals(newTimestamp))) {
                        timestamp = newTimestamp;
                        executable = newExecutable;
                        save();
                    }
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
    }
    
    public void save() {
        Preferences prefs = getPreferences();
        prefs.put(EXECUTABLE_KEY, executable);
        // A null timestamp is skipped, leaving any earlier stored timestamp in place.
        if (timestamp != null) {
            prefs.put(TIMESTAMP_KEY, timestamp);
        }
        prefs.putBoolean(OPEN_NEW_WINDOW_KEY, openNewWindow);
    }
    
    private Preferences getPreferences() {
        return NbPreferences.forModule(ZendeNoModule.class);
    }
}
