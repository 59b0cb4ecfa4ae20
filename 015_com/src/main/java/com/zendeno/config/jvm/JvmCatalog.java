package com.zendeno.config.jvm;

import java.util.List;

/**
 * The JVMs configured in the global settings and the id of the default one. The global settings
 * (com.zendeno.export.AppSettings) implement it.
 */
public interface JvmCatalog {

    /**
     * @return the configured JVMs in their configured order
     */
    List<JvmInfo> getJvms();

    /**
     * @return the JVM with the given id, or null
     */
    JvmInfo findById(String id);

    /**
     * @return the id of the default JVM, empty if none is set
     */
    String getDefaultId();
}
