/*
 * Gathers the JVM-level helpers used by the integrations: OS detection, port probing, user
 * preferences, locating the installed code, window activation, serializer choice and HTTP client
 * creation. The OS flags all derive from one lowercased os.name string, read once, and choose
 * branches in findFreePort and activateWindow. getDataDirectory relies on getClassLocation, which
 * turns a class's resource URL into a file path through stripResourcePath. createSerializer
 * chooses between two connection types from the release info and a system property.
 */
package com.zendeno.integrations

import com.zendeno.integrations.agentpath.PathNormalizer
import com.zendeno.integrations.launcher.Debug
import com.zendeno.integrations.serialization.IdeConnection2
import com.zendeno.integrations.serialization.KryoConnection
import com.zendeno.integrations.serialization.ProfilerSession
import com.zendeno.integrations.serialization.ReleaseInfo
import com.zendeno.integrations.util.ForegroundActivator
import com.zendeno.integrations.util.IdeDetector
import com.zendeno.integrations.util.IdeLockUtil
import com.zendeno.integrations.util.InstallationFinder
import com.zendeno.integrations.util.XWindowActivation
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.java.Java
import io.matthewnelson.kmp.process.Process
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale
import java.util.prefs.Preferences
import kotlinx.io.files.Path

/**
 * Read once when the file's class loads, so later changes to os.name are not seen.
 */
private val osName: String = System.getProperty("os.name").lowercase(Locale.getDefault())

val isWindows: Boolean
    get() = osName.startsWith("win")

val isMac: Boolean
    get() = osName.startsWith("mac")

val isLinux: Boolean
    get() = osName.startsWith("linux")

fun logErrorLine(message: () -> String) {
    System.err.println(message())
}

fun logErrorPair(pair: () -> Pair<String, Any>) {
    val p = pair()
    System.err.println("${p.first} ${p.second}")
}

fun getSystemProperty(name: String): String? {
    return System.getProperty(name)
}

fun setSystemProperty(name: String, value: String) {
    System.setProperty(name, value)
}

/**
 * Returns null when binding throws IOException, such as when the port is taken; the socket is
 * closed before returning, so the port is only known to be free at that moment.
 */
suspend fun findFreePort(port: Int): Int? = try {
    if (!isWindows && !isMac) {
        // Outside Windows and macOS, bind on all interfaces and report the requested port.
        ServerSocket(port).use { port }
    } else {
        // On Windows and macOS only loopback is bound, and localPort is reported, so a request for
        // port 0 returns the port the OS picked.
        ServerSocket().use {
            it.bind(InetSocketAddress("127.0.0.1", port))
            it.reuseAddress = true
            it.localPort
        }
    }
} catch (_: IOException) {
    null
}

fun getRegistryValue(name: String): String {
    return IdeLockUtil.shortPathName(name)
}

private fun getPreferences(name: String): Preferences {
    // Preferences node names are limited to 80 characters.
    return Preferences.userRoot().node(name.takeLast(80))
}

suspend fun hasPreference(name: String, key: String): Boolean {
    // A null default makes a missing key distinguishable from any stored value.
    return getPreferences(name).get(key, null)  != null
}

suspend fun getPreferenceString(name: String, key: String, default: String): String {
    return getPreferences(name).get(key, default)
}

suspend fun getPreferenceBoolean(name: String, key: String, default: Boolean): Boolean {
    return getPreferences(name).getBoolean(key, default)
}

suspend fun setPreferenceBoolean(name: String, key: String, value: Boolean) {
    getPreferences(name).putBoolean(key, value)
}

fun getDataDirectory(): Path {
    val file = getClassLocation(InstallationFinder::class.java)
    // A class loaded from a jar gives the jar file, so its folder is used; a classes directory is
    // used as is.
    val path = if (file.isDirectory) file else file.parentFile
    return Path(path.path)
}

fun getClassLocation(c: Class<*>): File {
    // For example, com.a.B becomes "/com/a/B.class", the absolute resource path of the class's own
    // bytecode.
    val className = "/" + c.name.replace('.', '/') + ".class"
    // Throws IllegalStateException if the class file cannot be found as a resource.
    val resource = c.getResource(className) ?: error("Resource $className not found")
    val resourceString = resource.toString()
    // Only "%20" is decoded; other percent escapes stay in the returned path.
    return File(stripResourcePath(resourceString, className).replace("%20", " "))
}

private fun stripResourcePath(url: String, className: String): String {
    return when {
        // For example, "jar:file:/x/app.jar!/com/a/B.class" gives "/x/app.jar", cutting at the
        // last '!'.
        url.startsWith(jarUrlPrefix) -> {
            url.substring(jarUrlPrefix.length, url.lastIndexOf('!'))
        }
        // For example, "file:/x/classes/com/a/B.class" drops the class path suffix and gives
        // "/x/classes".
        url.startsWith(fileUrlPrefix) -> {
            url.substring(fileUrlPrefix.length, url.length - className.length)
        }
        url.startsWith(codeSourcePrefix) -> {
            url.substring(codeSourcePrefix.length, url.length - className.length)
        }
        else -> {
            // A URL with an unrecognised scheme is returned whole.
            url
        }
    }
}

private const val fileUrlPrefix = "file:"
private const val jarUrlPrefix = "jar:$fileUrlPrefix"
private const val codeSourcePrefix = "code-source:"

/**
 * Loads the native helper library beside the agent; the activation calls go ahead only when it
 * is loaded.
 */
private val nativeHelperLoaded: () -> Boolean = { IdeDetector.isInjectable(PathNormalizer.agentPath()) }

fun activateWindow(nativeWindowId: Int, linuxWindowId: Long?) {
    when {
        isWindows -> {
            IdeLockUtil.allowSetForeground(nativeWindowId, nativeHelperLoaded)
        }
        isMac -> {
            ForegroundActivator.activateIfAllowed(nativeWindowId, nativeHelperLoaded)
        }
        // Any OS other than Windows or macOS takes this branch, and only when linuxWindowId is
        // given; otherwise nothing happens.
        linuxWindowId != null -> {
            XWindowActivation.setActive(linuxWindowId, nativeHelperLoaded)
        }
    }
}

fun createSerializer(versionInfo: ReleaseInfo): IdeConnection2 {
    // The property must equal "true" exactly; any other value, or no value, leaves the choice to
    // the release info.
    return if (versionInfo.needsLegacyProtocol() || System.getProperty("zendeno.useKryo") == "true") {
        Debug.debug(::getKryoLogMessage)
        KryoConnection()
    } else {
        Debug.debug(::getKotlinLogMessage)
        ProfilerSession()
    }
}

fun Process.Builder.configureProcess(): Process.Builder {
    // Returns the builder unchanged.
    return this
}

val isTestMode: Boolean
    get() = false

fun createHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient {
    // Uses the Java engine and lets the caller's block set everything else.
    return HttpClient(Java) {
        block()
    }
}

private fun getKryoLogMessage(): String {
    return "Using Kryo serializer"
}

private fun getKotlinLogMessage(): String {
    return "Using Kotlin serializer"
}
