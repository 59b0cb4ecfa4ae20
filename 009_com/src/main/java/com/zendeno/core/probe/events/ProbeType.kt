/*
 * Lists the four probe kinds, each pairing its name, labels and icon with a metadata provider
 * class. createProbe instantiates that class through its public no-argument constructor, so every
 * provider needs one. Each call returns a new definition with the icon and description applied.
 */
package com.zendeno.core.probe.events

import com.zendeno.agent.probe.ProbeDefinition
import com.zendeno.agent.probe.ProbeMetaProvider
import com.zendeno.core.CoreMessages
import com.zendeno.text.Resources

internal enum class ProbeType(
    val probeName: String,
    val payloadsName: String,
    val description: String,
    val iconName: String,
    private val metaProviderClass: Class<out ProbeMetaProvider>,
) {
    SOCKET(
        "Socket",
        Resources["probe.sockets"],
        CoreMessages.getString("jfr.sockets.description"),
        "probe_socket",
        SocketProbe::class.java
    ),
    FILE(
        "File",
        Resources["probe.files"],
        CoreMessages.getString("jfr.files.description"),
        "probe_file",
        FileProbe::class.java
    ),
    CLASS(
        "Class",
        CoreMessages.getString("jfr.classes"),
        CoreMessages.getString("jfr.classes.description"),
        "probe_classes",
        ClassLoadProbe::class.java
    ),
    EXCEPTION(
        "Exception",
        Resources["probe.exceptions"],
        CoreMessages.getString("jfr.exceptions.description"),
        "probe_exception",
        ExceptionProbe::class.java
    );

    /**
     * SOCKET gives 1 and EXCEPTION gives 4, so reordering the entries changes these values.
     */
    fun getOrdinalOneBased(): Int = ordinal + 1

    fun createProbe(): ProbeDefinition {
        val metaData = metaProviderClass.getConstructor().newInstance().getMetaData()!! as ProbeDefinition
        metaData.iconName = iconName
        metaData.description(description)
        // A null enabled-index array is replaced with an empty one, so callers never see null
        // there.
        if (metaData.getEventMetaData().getEnabledIndices() == null) {
            metaData.getEventMetaData().setEnabledIndices(intArrayOf())
        }
        return metaData
    }
}
