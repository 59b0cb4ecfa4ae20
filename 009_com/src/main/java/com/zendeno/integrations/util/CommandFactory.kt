/*
 * Gives Java callers static entry points that build profiling commands, probe descriptors and
 * graph configurations, and that read or set fields on existing commands. The attach and remote
 * builders construct the command first and then overwrite its session id only when a non-null id
 * is passed. Data and sync commands take their session id from a base command, which ties these
 * follow-up requests to that command's session. The remaining helpers pass their arguments on to a
 * sender or communicator and add no logic of their own.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.AttachProfilingCommand
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.LoadSnapshotCommand
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.ProbeDescriptor
import com.zendeno.integrations.commands.RecordingType
import com.zendeno.integrations.commands.RemoteProfilingCommand
import com.zendeno.integrations.commands.RemovalEntry
import com.zendeno.integrations.commands.SyncRecordingsCommand
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.FilePath
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.serialization.AgentLocator
import com.zendeno.integrations.serialization.IdeCommunicator
import com.zendeno.integrations.serialization.IdeSerializationSender
import java.io.File
import kotlinx.serialization.modules.SerializersModule

object CommandFactory {

    const val IDE_FLAG: String = "-ide"
    const val COMMAND_PREFIX: String = "zendeno_command_"

    @JvmStatic
    fun currentSessionId(): String {
        return AgentLocator.currentSessionId()
    }

    @JvmStatic
    @JvmOverloads
    fun createAttachCommand(
        forAll: Boolean,
        name: String,
        agentPaths: Array<FilePath>,
        filters: Array<FilePath>,
        filter: String,
        sessionId: String? = null,
        timeout: Long? = null
    ): AttachProfilingCommand {
        val cmd = AttachProfilingCommand(forAll, name, agentPaths, filters, filter, timeout)
        // A null session id keeps whatever id the constructor assigned rather than clearing it.
        if (sessionId != null) {
            cmd.sessionId = sessionId
        }
        return cmd
    }

    /**
     * Java overloads drop parameters only from the end, so a Java caller who wants to pass
     * sessionId must also pass verbose and enabled explicitly.
     */
    @JvmStatic
    @JvmOverloads
    fun createRemoteCommand(
        forAll: Boolean,
        name: String,
        agentPaths: Array<FilePath>,
        filters: Array<FilePath>,
        filter: String?,
        host: String?,
        port: Int,
        verbose: Boolean = false,
        enabled: Boolean = false,
        sessionId: String? = null,
        timeout: Long? = null
    ): RemoteProfilingCommand {
        // sessionId is not a constructor argument here; it is applied afterwards, so the
        // constructor's own id is the fallback.
        val cmd = RemoteProfilingCommand(
            forAll, name, agentPaths, filters, filter, host, port, verbose, enabled, timeout
        )
        if (sessionId != null) {
            cmd.sessionId = sessionId
        }
        return cmd
    }

    @JvmStatic
    @JvmOverloads
    fun createLoadSnapshotCommand(
        file: File,
        keepOpen: Boolean,
        timeout: Long? = null
    ): LoadSnapshotCommand {
        // The path string is taken as the File was built, so a relative path stays relative.
        val filePath = FilePath(file.path)
        return LoadSnapshotCommand(filePath, keepOpen, timeout)
    }

    @JvmStatic
    fun createProbeDescriptor(
        className: String,
        methodName: String,
        signature: String,
        includeSubclasses: Boolean
    ): ProbeDescriptor {
        return ProbeDescriptor(className, methodName, signature, includeSubclasses)
    }

    @JvmStatic
    fun createProbeNameCommand(
        base: AbstractProfilingCommand,
        probes: List<ProbeDescriptor>
    ): DataCommand.ProbeNameDataCommand {
        // Only the base command's session id is read; the base's other fields do not affect the
        // new command.
        return DataCommand.ProbeNameDataCommand(base.sessionId, probes)
    }

    @JvmStatic
    fun createSyncRecordingsCommand(
        base: AbstractProfilingCommand,
        recordingTypes: Set<RecordingType>,
        filter: Set<String>
    ): SyncRecordingsCommand {
        return SyncRecordingsCommand(base.sessionId, recordingTypes, filter)
    }

    @JvmStatic
    fun createCpuConfiguration(
        socket: Boolean,
        status: ThreadStatus,
        tab: String?,
        sel: List<MethodDescriptor>,
        data: String,
        appl: List<RemovalEntry>
    ): GraphConfiguration.CpuConfiguration {
        return GraphConfiguration.CpuConfiguration(socket, status, tab, sel, data, appl)
    }

    /**
     * This changes the command in place, so data or sync commands built from it afterwards carry
     * the new id.
     */
    @JvmStatic
    fun setSessionId(base: AbstractProfilingCommand, sessionId: String) {
        base.sessionId = sessionId
    }

    @JvmStatic
    fun toMethodTarget(base: NavigationCommand): NavigationTarget {
        // Arguments are positional and must follow the NavigationTarget constructor order;
        // reordering its parameters without updating this call would silently swap the two leading
        // Strings.
        return NavigationTarget(
            base.packageName,
            base.className,
            base.lambdaStart,
            base.lambdaContiguous,
            base.methodName,
            base.parameterTypes,
            base.methodSignature,
            base.sessionId,
            base.isBytecode
        )
    }

    @JvmStatic
    fun <T> getGraphNodes(base: MethodGraph<T>): List<MethodNode<T>> {
        return base.nodes
    }

    @JvmStatic
    fun createSerialModel(
        module: SerializersModule,
        capacity: Int,
        version: Int
    ): IdeSerializationSender {
        return IdeSerializationSender(module, capacity, version)
    }

    @JvmStatic
    fun dispatch(communicator: IdeCommunicator, data: String) {
        // The string is handed to the communicator as its executable path.
        communicator.setExecutablePath(data)
    }

    @JvmStatic
    fun dispatchRunnable(communicator: IdeCommunicator, task: Runnable) {
        // The task is not run here; it is registered as a cleanup action and runs only when the
        // communicator performs its cleanup.
        communicator.addCleanupAction {
            task.run()
        }
    }

/* --- Nested Class: CommandFactory.NavigationTarget --- */

    class NavigationTarget(
        val packageName: String,
        val className: String,
        val lambdaStart: Int,
        val lambdaContiguous: Boolean,
        val methodName: String?,
        val parameterTypes: Array<String>,
        val methodSignature: String,
        val sessionId: String,
        val isBytecode: Boolean
    )
}
