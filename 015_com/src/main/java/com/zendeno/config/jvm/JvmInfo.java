package com.zendeno.config.jvm;

/**
 * A JVM configured in the global settings, as the JVM choosers show and select it. The stored
 * configurations (com.zendeno.export.JreInstall) implement it.
 */
public interface JvmInfo {

    /**
     * @return the key the sessions store to refer to this JVM
     */
    String getId();

    String getName();

    /**
     * @return the detail shown after the name, the home directory of the JVM
     */
    String getDescription();

    /**
     * @return the home directory of the JVM
     */
    String getPath();

    /**
     * @return false if the JVM cannot be used, for example because its home directory is gone
     */
    boolean isAvailable();
}
