/*
 * Connects the Eclipse plugin to a ZendeNo connection and keeps a registry of profiler sessions
 * keyed by session id. The init block installs the installation check and log sinks, then builds
 * the connection, whose callbacks route incoming commands to the registered session with the
 * matching id. Every create method registers its session before returning it, so later callbacks
 * can find it. Starting the executable and sending commands both go through that single
 * connection.
 */
package com.zendeno.integrations.eclipse.launch

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.ProfiledPackagesRequestCommand
import com.zendeno.integrations.connection.IntegrationLog
import com.zendeno.integrations.connection.ZendeNoConnection
import com.zendeno.integrations.eclipse.EclipsePlugin
import com.zendeno.integrations.util.installationDirOf
import com.zendeno.integrations.util.isInstallationLocation
import com.zendeno.integrations.util.registerInstallationCheck
import com.zendeno.integrations.util.sendCommand
import java.io.File
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.CoreException
import org.eclipse.debug.core.ILaunch
import org.eclipse.debug.core.ILaunchConfiguration
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate

class LaunchManager(private val plugin: EclipsePlugin) {
    private val connection: ZendeNoConnection
    private val sessions: HashMap<String, ProfilerSession>

    init {
        // When the bundle location cannot be resolved, bundleFile is null and the check answers
        // false.
        registerInstallationCheck { bundleFile?.let { isInstallationLocation(it) } ?: false }

        // The message supplier is invoked only while logging is enabled, so building the text
        // costs nothing otherwise.
        IntegrationLog.setMessageLogger { message ->
            if (IntegrationLog.isLoggingEnabled()) {
                println(message())
            }
        }
        IntegrationLog.setPairLogger { message ->
            if (IntegrationLog.isLoggingEnabled()) {
                val pair = message()
                // Both parts are joined with no separator, so any spacing must already be inside
                // them.
                println("${pair.first}${pair.second}")
            }
        }

        // Commands for unknown session ids fall back quietly: navigation answers false, package
        // requests get an empty list, and stop is skipped. The main window is opened through
        // asyncExec on the display, and its session id argument is ignored.
        connection = ZendeNoConnection(
                onError = { message: String, t: Throwable? -> plugin.showError(message, t) },
                onNavigation = { command: NavigationCommand -> findSession(command)?.navigate(command) ?: false },
                onSessionStopped = { sessionId: String -> findSession(sessionId)?.stop() },
                onShowMainWindow = { _: String ->
                    plugin.display.asyncExec { plugin.showMainWindow() }
                },
                onProfiledPackagesRequest = { command: ProfiledPackagesRequestCommand ->
                    findSession(command)?.profiledPackages() ?: emptyList()
                })
        sessions = HashMap()
    }

    fun sendCommand(command: AbstractProfilingCommand) {
        connection.sendCommand(command)
    }

    fun isConnected(): Boolean {
        return connection.isConnected()
    }

    fun startZendeNo(): Boolean {
        val executable = plugin.zendeNoExecutable
        // The path must be non-null, non-empty and name an existing file; otherwise the error is
        // shown with a NullPointerException carrying the path as its message.
        if (!executable.isNullOrEmpty() && File(executable).exists()) {
            // Returns true as soon as launch is called, whether or not the connection then
            // succeeds.
            connection.launch(executable)
            return true
        }
        plugin.showError("The ZendeNo executable could not be found.\n" +
                "Please check the configuration on the ZendeNo preference page", NullPointerException(executable))
        return false
    }

    fun getInstallationDirectory(): String {
        // Throws IllegalArgumentException if the connection has no executable yet, e.g. before
        // startZendeNo succeeded.
        val executable = requireNotNull(connection.zendeNoExecutable())
        // The directory is derived from the executable path the connection holds, not from the
        // plugin preference.
        return installationDirOf(executable)
    }

    /**
     * Each overload sets one option and leaves the rest at their defaults; for example, the port
     * overload with 8849 gives projects null and attach false.
     */
    fun createLaunchSession(delegate: ILaunchConfigurationDelegate, configuration: ILaunchConfiguration, launch: ILaunch, attach: Boolean): LaunchSession {
        return newLaunchSession(delegate, configuration, launch, attach = attach)
    }

    fun createLaunchSession(delegate: ILaunchConfigurationDelegate, configuration: ILaunchConfiguration, launch: ILaunch, port: Int): LaunchSession {
        return newLaunchSession(delegate, configuration, launch, port = port)
    }

    fun createLaunchSession(delegate: ILaunchConfigurationDelegate, configuration: ILaunchConfiguration, launch: ILaunch, projects: Array<IProject>): LaunchSession {
        return newLaunchSession(delegate, configuration, launch, projects = projects)
    }

    @Throws(CoreException::class)
    fun createFileSession(file: File): FileSession {
        // Registration happens inside apply, so the returned session is already findable by the
        // connection callbacks.
        return FileSession(file).apply { register(this) }
    }

    fun createStandaloneSession(): StandaloneSession {
        return StandaloneSession().apply { register(this) }
    }

    @Throws(CoreException::class)
    fun createAttachSession(): AttachSession {
        return AttachSession().apply { register(this) }
    }

    private fun newLaunchSession(delegate: ILaunchConfigurationDelegate, configuration: ILaunchConfiguration, launch: ILaunch,
                                 projects: Array<IProject>? = null, port: Int = 0, attach: Boolean = false): LaunchSession {
        return LaunchSession(delegate, configuration, launch, projects, port, attach)
                .apply { register(this) }
    }

    private fun register(session: ProfilerSession) {
        // A session with an id that is already present replaces the earlier entry.
        sessions[session.sessionId] = session
    }

    private fun findSession(command: Command): ProfilerSession? {
        return sessions[command.sessionId]
    }

    private fun findSession(sessionId: String): ProfilerSession? {
        return sessions[sessionId]
    }

    // Location of this plugin bundle; falls back to the raw URL path when the URL is not a valid URI
    private val bundleFile: File?
        get() = try {
            // Any failure in the lookup, including a null URL file path, is printed and yields
            // null.
            EclipsePlugin.getBundleUrl(".")?.let { url ->
                try {
                    File(url.toURI())
                } catch (e: Throwable) {
                    // Used when the URL cannot be turned into a URI; the raw path loses its
                    // leading slash, so "/a/b" becomes the relative "a/b".
                    var path = url.file
                    if (path!!.startsWith("/")) {
                        path = path.substring(1)
                    }
                    File(path)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
}
