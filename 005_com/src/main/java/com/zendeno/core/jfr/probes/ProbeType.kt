/*
 * Lists the probe kinds, each with its display strings, icon and metadata provider class.
 * createMetaData instantiates that provider, takes its config and adds the icon and description.
 * BaseMetaProvider in turn asks the type for its names and number, so the two call each other
 * during metadata creation.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.agent.probe.MetaDataProvider
import com.zendeno.agent.probe.ProbeConfig
import com.zendeno.core.CoreMessages
import com.zendeno.probe.ProbeStrings

enum class ProbeType(
    val probeName: String,
    val payloadsName: String,
    val description: String,
    val iconName: String,
    private val metaProviderClass: Class<out MetaDataProvider>
) {
    SOCKET(
        "Socket",
        ProbeStrings.getString("probe.sockets"),
        CoreMessages.getString("jfr.sockets.description"),
        "probe_socket",
        SocketMetaProvider::class.java
    ),
    FILE(
        "File",
        ProbeStrings.getString("probe.files"),
        CoreMessages.getString("jfr.files.description"),
        "probe_file",
        FileProbe::class.java
    ),
    CLASS(
        "Class",
        CoreMessages.getString("jfr.classes"),
        CoreMessages.getString("jfr.classes.description"),
        "probe_classes",
        ClassProbe::class.java
    ),
    EXCEPTION(
        "Exception",
        ProbeStrings.getString("probe.exceptions"),
        CoreMessages.getString("jfr.exceptions.description"),
        "probe_exception",
        ExceptionProbe::class.java
    );

    /**
     * Numbers start at 1 in declaration order, from SOCKET as 1 to EXCEPTION as 4, so reordering
     * the constants changes every number.
     */
    fun getNumber() = ordinal + 1

    fun createMetaData(): ProbeConfig {
        // The provider needs a public no-argument constructor, and its metadata must be a
        // ProbeConfig, or the cast throws.
        val config = metaProviderClass.getConstructor().newInstance().getMetaData() as ProbeConfig
        config.icon(iconName)
        config.description(description)
        // An empty column array replaces a missing one, so visible columns are never left null.
        if (config.eventMetaData.getVisibleColumns() == null) config.eventMetaData.setVisibleColumns(IntArray(0))
        return config
    }
}
