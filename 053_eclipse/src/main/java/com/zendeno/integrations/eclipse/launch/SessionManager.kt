/*
 * Registers profiling sessions of several kinds in a map keyed by session id, and sets up a
 * Connector so that navigation and cancel requests from ZendeNo reach the matching session. Each
 * create method builds a session, stores it under its sessionId and returns it. ensureExecutable
 * stores the executable path on the connector, and getVmParameters and getExecutablePath read that
 * path back. getVmParameters keeps VM parameters per Java home in a properties file under the
 * plugin state location, and drops that cache when the executable's modification time changes.
 */
package com.zendeno.integrations.eclipse.launch

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.eclipse.EclipsePlugin
import com.zendeno.integrations.protocol.AbstractProfilingRequest
import com.zendeno.integrations.protocol.CancelHandler
import com.zendeno.integrations.protocol.Connector
import com.zendeno.integrations.protocol.NavigationHandler
import com.zendeno.integrations.protocol.ZendeNoErrorHandler
import com.zendeno.integrations.util.ZendeNoLocator
import java.io.File
import java.io.IOException
import java.util.Properties
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.CoreException
import org.eclipse.debug.core.ILaunch
import org.eclipse.debug.core.ILaunchConfiguration
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate

/**
 * Keeps track of profiling sessions by id and routes commands coming from
 * ZendeNo to the session they belong to.
 */
class SessionManager(private val eclipsePlugin: EclipsePlugin) {
    /**
     * Only registerSession writes to this map and nothing in this class removes entries, so
     * sessions stay reachable by id for the life of the manager.
     */
    private val sessions = HashMap<String, ProfilingSession>()
    private val dispatcher: Connector

    companion object {
        private const val CACHE_FILE_NAME = "jvmCache2.properties"
        private const val TIME_STAMP_KEY = "timeStamp"
    }

    init {
        // Navigation requests from ZendeNo are turned into commands and routed to the session
        // whose id they carry.
        dispatcher = Connector(
            ZendeNoErrorHandler { msg, ex -> eclipsePlugin.showError(msg, ex) },
            NavigationHandler { request ->
                val cmd = request.toCommand() as NavigationCommand
                // The cast assumes the request converts to a NavigationCommand; any other command
                // type throws ClassCastException here.
                lookupSession(cmd)?.navigate(cmd) ?: false
            },
            null,
            CancelHandler { id -> lookupSessionById(id)?.stop() }
        )
    }

    fun sendCommand(command: AbstractProfilingCommand) {
        dispatcher.sendProfilingRequest(command.toLegacyRequest() as AbstractProfilingRequest)
    }

    /**
     * Returns true only if the path is non-null, non-empty and names an existing file. On failure
     * the connector keeps its previous executable, and the error carries a NullPointerException
     * whose message is the rejected path, possibly null.
     */
    fun ensureExecutable(): Boolean {
        val executable = eclipsePlugin.getZendeNoExecutable()
        return if (executable != null && executable.isNotEmpty() && File(executable).exists()) {
            dispatcher.zendenoExecutable = executable
            true
        } else {
            eclipsePlugin.showError(
                "The ZendeNo executable could not be found.\nPlease check the configuration on the ZendeNo preference page",
                NullPointerException(executable)
            )
            false
        }
    }

    /**
     * Reads the cache file, invalidates it if the executable changed, answers from the cache or
     * the connector, and writes the cache back when a value is found.
     */
    fun getVmParameters(javaHome: String): String? {
        val properties = Properties()
        val cacheFile = File(eclipsePlugin.getStateLocation().toFile(), CACHE_FILE_NAME)
        if (cacheFile.exists()) {
            try {
                // A read failure is only printed, and the method continues with whatever was
                // loaded.
                cacheFile.inputStream().use { properties.load(it) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Cached values are discarded once the ZendeNo executable has changed
        val cachedTimestamp = properties.getProperty(TIME_STAMP_KEY)
        // With no executable set, the timestamp check is skipped and the cached entries are used
        // as they are. Example: cached timeStamp "1000" and lastModified 2000 clear every entry
        // and store "2000", so every Java home is queried again.
        dispatcher.zendenoExecutable?.let { exe ->
            val currentTimestamp = File(exe).lastModified().toString()
            if (currentTimestamp != cachedTimestamp) {
                properties.clear()
                properties.setProperty(TIME_STAMP_KEY, currentTimestamp)
            }
        }

        // For javaHome "/opt/jdk" the key is "vmParameters_/opt/jdk".
        val propertyKey = "vmParameters_$javaHome"
        var vmParameters: String? = properties[propertyKey] as String?
        if (vmParameters == null) {
            // The connector is queried only on a cache miss, and a null answer is not cached, so
            // it is asked again next time.
            vmParameters = dispatcher.queryProfilingParameters(javaHome, false, false)
            if (vmParameters != null) {
                properties[propertyKey] = vmParameters
            }
        }
        // The file is rewritten only when a value exists, so an invalidation with a null query
        // result is not saved.
        if (vmParameters != null) {
            try {
                cacheFile.outputStream().use { properties.store(it, "") }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return vmParameters
    }

    /**
     * Relies on the executable path that ensureExecutable stored on the connector.
     */
    fun getExecutablePath(): String = ZendeNoLocator.getInstallDirectory(dispatcher.zendenoExecutable)

    fun createLaunchSession(
        delegate: ILaunchConfigurationDelegate,
        configuration: ILaunchConfiguration,
        launch: ILaunch,
        wait: Boolean
    ): RemoteLauncher {
        // Port 0 and no projects are passed here.
        return createLaunchSessionInternal(delegate, configuration, launch, null, 0, wait)
    }

    fun createLaunchSessionAt(
        delegate: ILaunchConfigurationDelegate,
        configuration: ILaunchConfiguration,
        launch: ILaunch,
        port: Int
    ): RemoteLauncher {
        return createLaunchSessionInternal(delegate, configuration, launch, null, port, false)
    }

    fun createProjectLaunchSession(
        delegate: ILaunchConfigurationDelegate,
        configuration: ILaunchConfiguration,
        launch: ILaunch,
        projects: Array<IProject>
    ): RemoteLauncher {
        return createLaunchSessionInternal(delegate, configuration, launch, projects, 0, false)
    }

    @Throws(CoreException::class)
    fun createSnapshotSession(snapshotFile: File): SnapshotSession {
        // The constructor may throw CoreException, and in that case nothing is registered.
        val session = SnapshotSession(snapshotFile)
        registerSession(session)
        return session
    }

    fun createDefaultSession(): EclipseWtpSession {
        val session = EclipseWtpSession()
        registerSession(session)
        return session
    }

    @Throws(CoreException::class)
    fun createApplicationSession(): AttachLauncher {
        val session = AttachLauncher()
        registerSession(session)
        return session
    }

    private fun createLaunchSessionInternal(
        delegate: ILaunchConfigurationDelegate,
        configuration: ILaunchConfiguration,
        launch: ILaunch,
        projects: Array<IProject>?,
        port: Int,
        wait: Boolean
    ): RemoteLauncher {
        val session = RemoteLauncher(delegate, configuration, launch, projects, port, wait)
        registerSession(session)
        return session
    }

    private fun registerSession(session: ProfilingSession) {
        // A session whose id is already present replaces the earlier entry.
        sessions[session.sessionId] = session
    }

    private fun lookupSession(command: Command): ProfilingSession? {
        // Commands whose session id is unknown resolve to null, so navigation falls back to false.
        return sessions[command.sessionId]
    }

    /**
     * Used by the cancel handler; an unknown id yields null, so no stop call is made.
     */
    private fun lookupSessionById(sessionId: String): ProfilingSession? {
        return sessions[sessionId]
    }

    /**
     * Turns the bundle root URL into a File. If URI conversion fails, it uses the URL path with
     * one leading slash removed, e.g. "/plugins/x" becomes "plugins/x". Any other failure is
     * printed and yields null.
     */
    private fun resolveBundleFile(): File? {
        try {
            val bundleUrl = EclipsePlugin.getBundleUrl(".") ?: return null
            return try {
                File(bundleUrl.toURI())
            } catch (ignored: Throwable) {
                var bundlePath = bundleUrl.file
                if (bundlePath.startsWith("/")) {
                    bundlePath = bundlePath.substring(1)
                }
                File(bundlePath)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }
}
