package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.ProbeDescriptor
import com.zendeno.agent.ProbeType
import com.zendeno.core.config.SnapshotFormat
import com.zendeno.core.jfr.probe.ProbeType as JfrProbe
import com.zendeno.settings.Probe2

/** Profiling subsystem identifier. */
@ConsistentCopyVisibility
data class Subsystem private constructor(
	val probe: Probe2?,
	private val jfrSource: JfrProbe?,
	val name: String,
	val isSupported: Boolean = true,
) {

	/** Always true for CPU; otherwise true only for probes that are not servlet probes. */
	val isProbeAvailable: Boolean
		get() = this == CPU || probe?.isHttpServer == false

	/**
	 * The snake_case name doubles as the identifier matched by parseSubsystems.
	 */
	override fun toString(): String = name

	fun checkSupported() {
		// HEAP_DUMP and HEAP_OBJECT_COUNT are the only subsystems built unsupported.
		if (!isSupported) throw MissingArgumentException("subsystem $name not supported for this tool")
	}

	/** Returns the agent probe that supplies this subsystem's data in the given dump format. */
	fun agentFor(format: SnapshotFormat): ProbeDescriptor? = when (format) {
		// Null for CPU and for the heap subsystems, which have no probe.
		SnapshotFormat.ZENDENO -> probe?.agentInfo
		SnapshotFormat.JFR -> jfrSource?.agentInfo
		else -> null
	}

	companion object {

		/**
		 * Example: an id "builtin.HttpServerProbe" becomes "http_server"; PERSISTENCE is named
		 * "jpa" explicitly.
		 */
		private fun probeName(probe: ProbeType): String =
			if (probe == ProbeType.PERSISTENCE) "jpa"
			else probe.name.substringAfter("builtin.").substringBefore("Probe").toSnakeCase()

		val CPU = Subsystem(probe = null, jfrSource = null, "cpu")
		val HEAP_DUMP = Subsystem(probe = null, jfrSource = null, "heap_dump", isSupported = false)
		val HEAP_OBJECT_COUNT = Subsystem(probe = null, jfrSource = null, "heap_object_count", isSupported = false)

		/** CPU plus one subsystem per timed probe (and GC), each paired with its matching JFR probe if any. */
		val all: List<Subsystem> = listOf(CPU) + Probe2.entries
			.filter { p -> p.metaData2.let { it != null && !it.isUntimed() } || p == Probe2.GC }
			.map { p ->
				val ap = p.agentInfo
				// The JFR source is null when no JFR probe shares the same agent info.
				Subsystem(p, JfrProbe.entries.firstOrNull { it.agentInfo == ap }, probeName(ap))
			}

		/** Subsystems selected with `-Djprofiler.subsystems=cpu,jdbc,jpa`, read once at class initialization. */
		val selected: List<Subsystem> = parseSubsystems(
			System.getProperty(
				"zendeno.subsystems",
				"cpu,jdbc,jpa,http_server,http_client,mongo_db,gc",
			),
		)

		/**
		 * Names are trimmed and matched exactly; unknown names are silently dropped and duplicates
		 * are kept.
		 */
		fun parseSubsystems(csv: String): List<Subsystem> =
			csv.split(",").mapNotNull { name -> all.find { it.name == name.trim() } }

	}
}

/** The agent probe type of a probe: the one whose id Probe2.getId() gives. */
private val Probe2.agentInfo: ProbeType
	get() = ProbeType.entries.first { it.id == id }

/** The agent probe type whose events a JFR probe reads. */
private val JfrProbe.agentInfo: ProbeType
	get() = when (this) {
		JfrProbe.SOCKET -> ProbeType.SOCKET
		JfrProbe.FILE -> ProbeType.FILE
		JfrProbe.CLASS -> ProbeType.CLASS_LOADER
		JfrProbe.EXCEPTION -> ProbeType.EXCEPTIONS
	}
