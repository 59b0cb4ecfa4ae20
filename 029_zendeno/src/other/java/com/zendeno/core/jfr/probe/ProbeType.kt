/*
 * Lists the four JFR probe kinds. Each kind is tied to display texts, an icon, a metadata provider
 * class and an optional per-event telemetry function. createProbeMetaData builds metadata
 * reflectively from the provider and adds the icon and description.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.ProbeMetaDataBuilder
import com.zendeno.agent.probe.ProbeMetaProvider
import com.zendeno.agent.probe.events.CommonProbeEvent
import com.zendeno.core.Messages
import com.zendeno.platform.Platform

enum class ProbeType(
    val probeName: String,
    val payloadsName: String,
    val description: String,
    val iconName: String,
    private val metaProviderClass: Class<out ProbeMetaProvider>,
    val telemetryFunction: ((CommonProbeEvent, IntArray) -> Unit)?
) {

	SOCKET("Socket", Platform.text("probe.sockets"), Messages.text("jfr.sockets.description"), "probe_sockets.svg", SocketProbe::class.java, ::addThroughputTelemetryValues),
	FILE("File", Platform.text("probe.files"), Messages.text("jfr.files.description"), "probe_files.svg", FileProbe::class.java, ::addThroughputTelemetryValues),
	CLASS("Class", Messages.text("jfr.classes"), Messages.text("jfr.classes.description"), "probe_class_loaders.svg", ClassProbe::class.java, ::addClassTelemetryValues),
	/**
	 * EXCEPTION is the only entry with a null telemetryFunction.
	 */
	EXCEPTION("Exception", Platform.text("probe.exceptions"), Messages.text("jfr.exceptions.description"), "probe_exceptions.svg", ExceptionProbe::class.java, null);

	val oneBasedIndex: Int
		get() = ordinal + 1

	fun createProbeMetaData(): ProbeMetaDataBuilder {
		// The provider class needs a public no-argument constructor; a new provider is created on
		// every call, and a null metaData fails the !! check.
		val metaData = metaProviderClass.getConstructor().newInstance().metaData!! as ProbeMetaDataBuilder
		metaData.icon(iconName)
		metaData.description(description)
		// Guarantees that eventIds is non-null, using an empty array when the provider set none.
		if (metaData.eventMetaData.eventIds == null) {
			metaData.eventMetaData.eventIds = IntArray(0)
		}
		return metaData
	}

}
