/*
 * Builds the agent session configuration for recordings started through MCP, using the server's
 * enabled subsystems and custom filters. buildBaseConfig supplies the session id, sampling mode
 * and class filter rules. configureRecording adds a JVM-start trigger and a JVM-stop trigger.
 * createConfig combines the two, puts the result in the shared ConfigManager as its only session
 * and exports it to a file. getConfig returns only the base part, without any triggers.
 */
package com.zendeno.frontend.mcp.session

import com.zendeno.config.SessionConfig as AgentConfig
import com.zendeno.config.ConfigManager
import com.zendeno.settings.Probe2
import com.zendeno.filter.FilterConfig as FilterRule
import com.zendeno.filter.FilterType
import com.zendeno.trigger.TriggerTimeUnit
import com.zendeno.action.RecordingOption
import com.zendeno.trigger.action.SnapshotSettings
import com.zendeno.trigger.action.StartProbeRecording
import com.zendeno.trigger.action.StartRecording
import com.zendeno.trigger.action.StopProbeRecording
import com.zendeno.trigger.action.StopRecording
import com.zendeno.trigger.action.SleepTimeSettings
import com.zendeno.settings.trigger.action.PrintMessage as WriteMessageAction
import com.zendeno.trigger.standard.JvmStartTrigger
import com.zendeno.trigger.standard.JvmStopTrigger
import com.zendeno.core.recording.MethodRecordingType as RecordingMode
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.Subsystem
import java.io.File
import java.util.EnumSet

object RecordingConfigs {
    private const val CONFIG_FILE_NAME = "conf.xml"

    /**
     * True when the CPU subsystem is enabled, or when any enabled subsystem carries a probe.
     */
    fun isCpuRecordingEnabled(): Boolean = Subsystem.CPU in ProfilerMcpServer.subsystems ||
            ProfilerMcpServer.subsystems.any { it.probe != null }

    /**
     * Collects the probes of the enabled subsystems in their order; the result is empty when no
     * subsystem has one.
     */
    fun getPayloads(): Collection<Probe2> =
        ProfilerMcpServer.subsystems.mapNotNullTo(ArrayList()) { it.probe }

    fun createConfig(configDir: File, outputDir: File, recordDelaySeconds: Long, recordDurationSeconds: Long): File {
        val configFile = configDir.resolve(CONFIG_FILE_NAME)
        val config = buildBaseConfig()
        configureRecording(config, recordDelaySeconds, recordDurationSeconds, configDir, outputDir)
        // Every session in the ConfigManager singleton is removed first, so the exported file and
        // the manager both hold only this config.
        ConfigManager.getInstance().apply {
            this.sessions.clear()
            this.sessions.add(config)
            this.exportSessionToFile(config, configFile)
        }
        return configFile
    }

    fun getConfig(): AgentConfig = buildBaseConfig()

    /**
     * The filter list is cleared first, so only the rules added below remain.
     */
    private fun buildBaseConfig(): AgentConfig = AgentConfig().apply {
        setSessionId("1")
        setInstrumentationType(RecordingMode.SAMPLING)
        val classList = filters.filters
        classList.clear()

        // The value is a comma-separated list of rules. Each rule is trimmed. If it starts with
        // the symbol of a filter type, that type is used and the first character is dropped.
        // Otherwise the whole text becomes a PROFILED rule; for example, " com.foo " becomes
        // PROFILED "com.foo".
        val maxDepth = ProfilerMcpServer.customFilters
        if (maxDepth != null) {
            FilterType.entries.let { entries ->
                maxDepth.split(',').forEach { rule ->
                    val trimmed = rule.trim()
                    // Types are tried in declaration order and the first symbol that is a prefix
                    // wins. Each symbol is looked up through the config FilterType with the same
                    // name.
                    val entry = entries.firstOrNull { trimmed.startsWith(com.zendeno.config.filter.FilterType.valueOf(it.name).symbol) }

                    if (entry == null) {
                        classList.add(FilterRule(FilterType.PROFILED, trimmed))
                    } else {
                        // substring(1) drops exactly one character, which matches the symbol only
                        // when the symbol is a single character long.
                        classList.add(FilterRule(entry, trimmed.substring(1)))
                    }
                }
            }
        } else {
            // With no custom filters, the JDK and sun packages are marked COMPACT.
            classList.add(FilterRule(FilterType.COMPACT, "java."))
            classList.add(FilterRule(FilterType.COMPACT, "javax."))
            classList.add(FilterRule(FilterType.COMPACT, "jdk."))
            classList.add(FilterRule(FilterType.COMPACT, "sun."))
            classList.add(FilterRule(FilterType.COMPACT, "com.sun."))
        }
    }

    private fun configureRecording(
        config: AgentConfig,
        delaySeconds: Long,
        durationSeconds: Long,
        tracefileLocation: File,
        outputDir: File,
    ) {
        // THREAD and VM_TELEMETRY are always recorded, and CPU is added only when
        // isCpuRecordingEnabled is true.
        val events = setOf(RecordingOption.THREAD, RecordingOption.VM_TELEMETRY) +
                if (isCpuRecordingEnabled()) setOf(RecordingOption.CPU) else emptySet()
        // Despite its name, this list holds the stop sequence: stop recording, stop each probe,
        // then save a snapshot into outputDir. It is placed in the start trigger when a duration
        // is set, and in the stop trigger otherwise.
        val start = buildList {
            add(StopRecording(EnumSet.copyOf(events)))
            getPayloads().forEach {
                add(StopProbeRecording(it.name))
            }
            add(SnapshotSettings().apply {
                setSnapshotFile(outputDir.absolutePath)
            })
        }

        val actionSets = config.triggers.triggers

        val initialActionSet = JvmStartTrigger()
        val actions = initialActionSet.actions

        // This suffix is appended to both stderr announcements.
        val extraDelayMessage = " (configured by the LLM) ..."
        // With a delay, the start trigger announces it, writes the placeholder line to a
        // jvm_started file and then sleeps before recording begins.
        if (delaySeconds > 0) {
            actions.add(WriteMessageAction().apply {
                setMessage("ZendeNo> Delaying recording for $delaySeconds seconds$extraDelayMessage")
                setTarget("<stderr>")
            })

            actions.add(WriteMessageAction().apply {
                setMessage("%PID%;%CURRENT_TIME_MILLIS%;%PORT%;%IPV6%")
                setTarget(tracefileLocation.resolve("jvm_started").absolutePath)
            })

            actions.add(SleepTimeSettings().apply {
                // toInt keeps only the low 32 bits, so delays beyond Int.MAX_VALUE seconds wrap
                // around.
                setSleepTime(delaySeconds.toInt())
                setSleepTimeUnit(TriggerTimeUnit.SECONDS)
            })
        }

        actions.add(WriteMessageAction().apply {
            // For example, duration 60 with delay 0 gives "Recording from JVM start for 60
            // seconds…", and duration 60 with delay 5 gives "Recording for 60 seconds…". Duration
            // 0 with delay 0 gives "from JVM start until termination". Any other case, including a
            // negative duration, gives "Recording until termination".
            setMessage("ZendeNo> ${buildString {
                when {
                    durationSeconds > 0 && delaySeconds == 0L -> append("Recording from JVM start for $durationSeconds seconds or until termination")
                    durationSeconds > 0 -> append("Recording for $durationSeconds seconds or until termination")
                    durationSeconds == 0L && delaySeconds == 0L -> append("Recording from JVM start until termination")
                    else -> append("Recording until termination")
                }
            }}$extraDelayMessage")
            setTarget("<stderr>")
        })

        // A recording_started file is written every time, whether or not there was a delay.
        actions.add(WriteMessageAction().apply {
            setMessage("%PID%;%CURRENT_TIME_MILLIS%;%PORT%;%IPV6%")
            setTarget(tracefileLocation.resolve("recording_started").absolutePath)
        })

        // Probe recordings are started before the main recording.
        getPayloads().forEach {
            actions.add(StartProbeRecording(it.name, it.settings.options))
        }

        actions.add(StartRecording(EnumSet.copyOf(events), EnumSet.noneOf(RecordingOption::class.java)))

        // With a positive duration, an interruptible sleep is followed by the stop sequence and a
        // recording_finished marker.
        if (durationSeconds > 0) {
            actions.add(SleepTimeSettings().apply {
                setSleepTime(durationSeconds.toInt())
                setSleepTimeUnit(TriggerTimeUnit.SECONDS)
                setInterruptible(true)
            })

            actions.addAll(start)

            actions.add(WriteMessageAction().apply {
                setMessage("finished")
                setTarget(tracefileLocation.resolve("recording_finished").absolutePath)
            })
        }

        actionSets.add(initialActionSet)

        // The stop trigger always ends by writing a jvm_stopped marker, after the stop sequence if
        // one was added.
        val jvmTerminationActionSet = JvmStopTrigger()
        val jvmTerminationActions = jvmTerminationActionSet.actions

        if (durationSeconds <= 0) {
            // Without a recording timer, the start actions run when the JVM terminates
            jvmTerminationActions.addAll(start)
        }

        jvmTerminationActions.add(WriteMessageAction().apply {
            setMessage("stopped")
            setTarget(tracefileLocation.resolve("jvm_stopped").absolutePath)
        })

        actionSets.add(jvmTerminationActionSet)
    }
}
