/*
 * Enumerates the four probe kinds, each tying its event name, display label and description, icon
 * file, agent category, metadata provider class and an optional sample handler, which EXCEPTION
 * lacks. Ids follow declaration order, so SOCKET is 1 and EXCEPTION is 4, and reordering the
 * constants changes them. createMetaData turns the provider's metadata into the front-end form
 * that ProbeDataBuilder uses.
 */
package com.zendeno.core.probes

import com.zendeno.agent.Identifiable
import com.zendeno.agent.ProbeCategory
import com.zendeno.agent.probe.MetaDataProvider
import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.agent.probe.events.ProbeSample
import com.zendeno.core.CoreMessages
import com.zendeno.resources.ResourceStrings

enum class ProbeType(
        private val probeName: String,
        val label: String,
        val description: String,
        val iconFile: String,
        val agentType: ProbeCategory,
        private val probeClass: Class<out MetaDataProvider>,
        val handler: ((ProbeSample, IntArray) -> Unit)?) : Identifiable {

    SOCKET("Socket", ResourceStrings.getString("probe.sockets"), CoreMessages.getString("jfr.sockets.description"), "probe_sockets.svg", ProbeCategory.SOCKET, SocketProbe::class.java, SocketHandler),
    FILE("File", ResourceStrings.getString("probe.files"), CoreMessages.getString("jfr.files.description"), "probe_files.svg", ProbeCategory.FILE, FileProbe::class.java, FileHandler),
    CLASS("Class", CoreMessages.getString("jfr.classes"), CoreMessages.getString("jfr.classes.description"), "probe_class_loaders.svg", ProbeCategory.CLASS_LOADER, ClassProbe::class.java, ClassHandler),
    EXCEPTION("Exception", ResourceStrings.getString("probe.exceptions"), CoreMessages.getString("jfr.exceptions.description"), "probe_exceptions.svg", ProbeCategory.EXCEPTIONS, ExceptionProbe::class.java, null);

    // Ids are one-based
    override fun getId(): Int = ordinal + 1

    /**
     * Returns the constructor string such as "Socket", not the constant name "SOCKET";
     * ProbeDataBuilder looks up stored events by this value.
     */
    override fun getName(): String = probeName

    /**
     * The provider is created through its public no-argument constructor, so every probeClass
     * needs one. Its metadata must be a non-null FrontendProbeMetaData, or the assertion or the cast
     * throws.
     */
    fun createMetaData(): FrontendProbeMetaData {
        val meta = probeClass.getConstructor().newInstance().metaData!! as FrontendProbeMetaData
        meta.setIconName(iconFile)
        meta.description(description)
        // Ids are set only when absent, so any ids the provider already set are kept.
        if (meta.getEventMetaData().getIds() == null)
            meta.getEventMetaData().setIds()
        return meta
    }
}
