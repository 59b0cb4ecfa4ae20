/*
 * Connects the Eclipse plugin to a profiler client and routes the client's callbacks to the
 * matching profiling sessions. At construction the controller first installs the installation
 * check and debug loggers into shared utilities, then builds a session map and the client. Launch,
 * file, snapshot and report sessions are created here and registered under their session key.
 * Incoming commands carry a session id that is looked up in that map. Errors and main-window
 * requests go back to the plugin, and the window is opened asynchronously on the display.
 */
package com.zendeno.integrations.eclipse.profiling

import com.zendeno.integrations.client.DebugLogging
import com.zendeno.integrations.client.ProfilerClient
import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.ProfiledPackagesRequestCommand
import com.zendeno.integrations.eclipse.EclipsePlugin
import com.zendeno.integrations.util.AgentPaths
import com.zendeno.integrations.util.BundleFiles
import com.zendeno.integrations.util.PluginEnvironment
import com.zendeno.integrations.util.send
import java.io.File
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.CoreException
import org.eclipse.debug.core.ILaunch
import org.eclipse.debug.core.ILaunchConfiguration
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate

class ProfilingController(private val plugin: EclipsePlugin) {
    companion object {
        /**
         * The lambda runs only while debug logging is enabled, so callers pay nothing to build
         * messages that would be discarded.
         */
        private fun logDebug(f: () -> Any?) {
            if (DebugLogging.isEnabled()) {
                println(f())
            }
        }

        private fun logDebugPair(f: () -> Pair<Any?, Any?>) {
            if (DebugLogging.isEnabled()) {
                // The two parts are printed joined with no separator.
                f().run { println("$first$second") }
            }
        }
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block runs
     * before the session map and the client exist; the hooks it installs must not depend on them.
     */
    init {
        PluginEnvironment.setInstallationCheck(::bundleExists)
        DebugLogging.setMessageLogger(::logDebug)
        DebugLogging.setPairLogger(::logDebugPair)
    }

    /**
     * Keyed by each session's sessionKey(); registering a second session with the same key
     * replaces the first.
     */
    private val sessions = HashMap<String, ProfilingSession>()

    /**
     * Each callback tolerates an unknown session: navigation then returns false, a connection
     * notice is dropped, and a package request gets an empty list.
     */
    private val profilerClient = ProfilerClient(
        ::showError,
        handleNavigationCommandReceived = { command: NavigationCommand ->
            findSessionFor(command)?.navigate(command) ?: false
        },
        handleProfilerConnected = { key: String ->
            findSessionByKey(key)?.profilerConnected()
        },
        handleProfilerClosing = ::showMainWindowLater,
        handleProfiledPackagesRequest = { command: ProfiledPackagesRequestCommand ->
            findSessionFor(command)?.profiledPackages() ?: emptyList()
        }
    )

    fun sendCommand(command: AbstractProfilingCommand) {
        profilerClient.send(command)
    }

    val isProfilerRunning: Boolean
        get() = profilerClient.isRunning()

    fun connectToExecutable(): Boolean {
        val executablePath = plugin.zendeNoExecutable
        // A null, empty or missing path shows an error and returns false without connecting; the
        // NullPointerException only carries the path as its message for the error report.
        if (executablePath.isNullOrEmpty() || !File(executablePath).exists()) {
            plugin.showError("The ZendeNo executable could not be found.\n" +
                    "Please check the configuration on the ZendeNo preference page", NullPointerException(executablePath))
            return false
        }

        profilerClient.connect(executablePath)
        return true
    }

    val agentPath: String
        get() {
            val agentFile = profilerClient.executable()
            // requireNotNull throws IllegalArgumentException when the client reports no
            // executable.
            return AgentPaths.resolve(requireNotNull(agentFile))
        }

    /**
     * Creates and registers a launch session for the given launch.
     */
    fun launchProfiled(delegate: ILaunchConfigurationDelegate,
                       configuration: ILaunchConfiguration,
                       launch: ILaunch,
                       useSeparateConfig: Boolean): LaunchSession {
        // Passes no project list and index 0; only this entry point forwards useSeparateConfig,
        // and the others pass false.
        return createLaunchSession(delegate, configuration, launch, null, 0, useSeparateConfig)
    }

    fun launchAtIndex(delegate: ILaunchConfigurationDelegate,
                      configuration: ILaunchConfiguration,
                      launch: ILaunch,
                      index: Int): LaunchSession {
        return createLaunchSession(delegate, configuration, launch, null, index, false)
    }

    fun launchForProjects(delegate: ILaunchConfigurationDelegate,
                          configuration: ILaunchConfiguration,
                          launch: ILaunch,
                          projects: Array<IProject>): LaunchSession {
        return createLaunchSession(delegate, configuration, launch, projects, 0, false)
    }

    @Throws(CoreException::class)
    fun createFileSession(fileToOpen: File): FileSession {
        // apply registers the new session and then returns it, so callers get a session that
        // incoming commands can already find.
        return FileSession(fileToOpen).apply(this::registerSession)
    }

    fun createSnapshotSession(): SnapshotSession {
        return SnapshotSession().apply(this::registerSession)
    }

    @Throws(CoreException::class)
    fun createReportSession(): ReportSession {
        return ReportSession().apply(this::registerSession)
    }

    private fun createLaunchSession(delegate: ILaunchConfigurationDelegate,
                                    configuration: ILaunchConfiguration,
                                    launch: ILaunch,
                                    projects: Array<IProject>?,
                                    index: Int,
                                    useSeparateConfig: Boolean): LaunchSession {
        return LaunchSession(delegate, configuration, launch, projects, index, useSeparateConfig).apply(this::registerSession)
    }

    private fun registerSession(session: ProfilingSession) {
        sessions[session.sessionKey()] = session
    }

    /**
     * Returns null when no session was registered under the command's sessionId.
     */
    private fun findSessionFor(command: Command) = sessions[command.sessionId]
    private fun findSessionByKey(key: String) = sessions[key]

    private fun showError(msg: String, e: Throwable?) {
        plugin.showError(msg, e)
    }

    /**
     * The message is not used; asyncExec queues the window opening on the display's UI thread
     * instead of running it on the caller's thread.
     */
    private fun showMainWindowLater(message: String) {
        plugin.display.asyncExec(::openMainWindow)
    }

    private fun openMainWindow() {
        plugin.showMainWindow()
    }

    /**
     * False when the bundle file cannot be obtained or BundleFiles rejects it.
     */
    private fun bundleExists() = bundleFile?.let(BundleFiles::isValid) ?: false

    private val bundleFile: File?
        get() = try {
            EclipsePlugin.getBundleFile(".")
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            null
        }
}
