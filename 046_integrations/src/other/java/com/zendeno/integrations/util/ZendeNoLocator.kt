package com.zendeno.integrations.util

import com.zendeno.integrations.ClientFactory
import com.zendeno.integrations.FileHelper
import java.io.IOException
import kotlinx.io.files.Path

/**
 * Resolves the ZendeNo executable path.
 */
object ZendeNoLocator {

    const val PROPERTIES_FILE_NAME = "zendeno.properties"
    const val ZENDENO_EXECUTABLE_KEY = "zendenoExecutable"
    const val TIMESTAMP_KEY = "timestamp"
    const val INSTALLATION_PATH = "/com/zendeno/installation"
    const val FORCE_UPDATE_KEY = "forceUpdate"
    const val EXECUTABLE_KEY = "executable"

    @Volatile
    private var executableProvider: (() -> String)? = null

    /**
     * Overrides executable resolution.
     */
    @JvmStatic
    fun setExecutableProvider(provider: (() -> String)?) {
        executableProvider = provider
    }

    /**
     * Reads one [zendeno.properties] value by [key].
     */
    @JvmStatic
    fun readSetting(key: String): String? = readProperty(PROPERTIES_FILE_NAME, key)

    /**
     * Writes one [zendeno.properties] value for [key].
     */
    @JvmStatic
    fun writeSetting(key: String, value: String) {
        updateProperty(PROPERTIES_FILE_NAME, key, value)
    }

    /**
     * Returns the configured ZendeNo executable path.
     */
    @JvmStatic
    suspend fun resolveExecutable(): String? {
        val provider = executableProvider
        // A provider bypasses both the properties file and the installation settings, and its
        // result is never persisted.
        if (provider != null) return provider()
        val cached = readSetting(ZENDENO_EXECUTABLE_KEY)
        val chosen = resolveUpdatedExecutable(cached)
        // Persisting only on change avoids rewriting the properties file on every call; a null
        // result never clears the stored value.
        if (chosen != null && cached != chosen) setExecutable(chosen)
        return chosen
    }

    /**
     * Applies automatic and forced-update executable rules to [cached].
     */
    @JvmStatic
    private suspend fun resolveUpdatedExecutable(cached: String?): String? {
        val force = ClientFactory.readBoolean(INSTALLATION_PATH, FORCE_UPDATE_KEY, false)
        // The flag is cleared before the lookup, so a forced update applies to one resolution
        // only, even if no executable is found.
        if (force) ClientFactory.writeBoolean(INSTALLATION_PATH, FORCE_UPDATE_KEY, false)
        val found = ClientFactory.readString(INSTALLATION_PATH, EXECUTABLE_KEY, "")
        return when {
            // An installed executable replaces the cached one only when a forced update is pending
            // or nothing is cached; otherwise a user-chosen path wins.
            found.isNotEmpty() -> if (force || cached.isNullOrEmpty()) found else cached
            else -> cached
        }
    }

    /**
     * Saves [executable] to [zendeno.properties].
     */
    @JvmStatic
    fun setExecutable(executable: String) {
        writeSetting(ZENDENO_EXECUTABLE_KEY, executable)
    }

    /**
     * Returns whether this is Linux with an Alpine release marker.
     */
    @JvmStatic
    fun isAlpineLinux(): Boolean = isLinux() && FileHelper.isFile(Path("/etc/alpine-release"))

    /**
     * Resolves the execution directory for [executable].
     */
    @JvmStatic
    fun getBinaryDirectory(executable: String): String {
        val parent = if (isMacOs()) {
            val macosDir = Path(executable).parent!!
            // When the executable's parent holds a macos subdirectory, that parent is taken as the
            // binary directory.
            if (FileHelper.isDirectory(Path(macosDir, "macos"))) {
                Path(executable).parent
            } else if (executable.endsWith(".app")) {
                // For a bundle path, e.g. /Applications/ZendeNo.app, the binaries are under
                // Contents/Resources/app/bin.
                Path(executable, "Contents/Resources/app/bin")
            } else {
                Path(executable).parent.let {
                    // An executable inside a directory named macos resolves to the directory above
                    // it.
                    if (it != null && it.name == "macos") it.parent ?: Path(executable).parent
                    else Path(executable).parent
                }
            }
        } else {
            Path(executable).parent
        }
        // A bare file name has no parent, so the current directory is used.
        return parent?.toString() ?: "."
    }

    /**
     * Checks whether [directory] is valid JAVA_HOME.
     */
    @JvmStatic
    fun isValidJavaHome(directory: String?): Boolean {
        if (directory.isNullOrEmpty()) return false
        val path = Path(directory)
        if (!FileHelper.exists(path)) return false
        val binDir = Path(path, "bin")
        if (!FileHelper.exists(binDir)) return false
        val java = if (isWindows()) "java.exe" else "java"
        // A directory counts as JAVA_HOME only if it contains bin/java, or bin/java.exe on
        // Windows.
        return FileHelper.exists(Path(binDir, java))
    }

    /** @return true when the current OS is Windows */
    @JvmStatic
    fun isWindows(): Boolean = ClientFactory.isWindows()

    /** @return true when the current OS is macOS */
    @JvmStatic
    fun isMacOs(): Boolean = ClientFactory.isMacOs()

    /** @return true when the current OS is Linux */
    @JvmStatic
    fun isLinux(): Boolean = ClientFactory.isLinux()

    /**
     * Returns whether [executableName] is the default ZendeNo executable name.
     */
    @JvmStatic
    fun isDefaultExecutableName(executableName: String): Boolean =
        executableName == getExecutableName()

    /**
     * Returns the ZendeNo executable filename for the current OS.
     */
    @JvmStatic
    fun getExecutableName(): String = when {
        isWindows() -> "zendeno.exe"
        isMacOs() -> "ZendeNo.app"
        else -> "zendeno"
    }

    /** Searches the usual install locations and their parents for a ZendeNo installation. */
    @JvmStatic
    fun findInstalledExecutable(): String? {
        val searchDirectories = getSearchDirectories()
        val visitedDirectories = mutableSetOf<Path>()

        // On macOS the bundle itself is the target, so each ancestor is probed for ZendeNo.app;
        // elsewhere the probe is zendeno15/bin/<name>, e.g. /opt/zendeno15/bin/zendeno.
        val executableSuffix = if (isMacOs()) "ZendeNo.app" else "zendeno15/bin/${getExecutableName()}"

        searchDirectories.forEach { searchDirectory ->
            val directoriesToVisit: Sequence<Path> = generateSequence(Path(searchDirectory)) { it.parent }
            // takeWhile stops at the first directory already checked, since every ancestor above
            // it was checked too; without it shared parents like / would be probed once per search
            // root.
            val uniqueDirectoriesToVisit: Sequence<Path> = directoriesToVisit.takeWhile { it !in visitedDirectories }
            for (directoryToVisit in uniqueDirectoriesToVisit) {
                val executableFile = Path(directoryToVisit, executableSuffix)
                if (FileHelper.exists(executableFile)) {
                    return executableFile.toString()
                }
                // A directory is marked visited only after its probe misses, so a hit returns
                // before the set records it.
                visitedDirectories.add(directoryToVisit)
            }
        }
        return null
    }

    /** Splits [command] into arguments, keeping double-quoted text together. */
    @JvmStatic
    fun parseCommandLine(args: MutableList<String>, command: String) {
        var start = false
        val current = StringBuilder()
        for (character in command) {
            when (character) {
                '"' -> {
                    // A closing quote ends the quoted argument; an empty pair "" adds nothing, and
                    // an opening quote does not flush text gathered before it, so a"b c" yields
                    // one argument "ab c".
                    if (start && current.isNotEmpty()) {
                        args.add(current.toString())
                        current.clear()
                    }
                    start = !start
                }
                ' ' -> {
                    // Inside quotes spaces are kept; outside, runs of spaces split arguments
                    // without producing empty ones.
                    if (start) {
                        current.append(' ')
                    } else if (current.isNotEmpty()) {
                        args.add(current.toString())
                        current.clear()
                    }
                }
                else -> current.append(character)
            }
        }
        // Text still pending at the end is kept, including an unterminated quoted section.
        if (current.isNotEmpty()) args.add(current.toString())
    }

    /**
     * Reads [propertyKey] from the discovered [propertiesFileName].
     */
    private fun readProperty(propertiesFileName: String, propertyKey: String): String? {
        val propertiesFile = findPropertiesFile(propertiesFileName) ?: return null
        return readProperties(propertiesFile)[propertyKey]
    }

    /**
     * Sets [propertyKey] in [propertiesFileName] to [value].
     */
    private fun updateProperty(propertiesFileName: String, propertyKey: String, value: String) {
        // With no file found anywhere up the tree, a new one is created in the working directory
        // rather than in a parent.
        val propertiesFile = findPropertiesFile(propertiesFileName)
            ?: Path(ClientFactory.workingDirectory(), propertiesFileName)
        // Read-modify-write keeps other keys, but comments, blank lines and key order from the old
        // file are not preserved.
        val updated = readProperties(propertiesFile).toMutableMap()
        updated[propertyKey] = value
        writeProperties(updated, propertiesFile)
    }

    /**
     * Finds the nearest [propertiesFileName] from the working directory upward.
     */
    private fun findPropertiesFile(propertiesFileName: String): Path? =
        generateSequence(ClientFactory.workingDirectory()) { it.parent }
            .map { Path(it, propertiesFileName) }
            .firstOrNull { FileHelper.exists(it) }

    /**
     * Reads key-value pairs from [propertiesFile].
     */
    fun readProperties(propertiesFile: Path): Map<String, String> {
        val properties = mutableMapOf<String, String>()
        try {
            FileHelper.readLines(propertiesFile).forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isNotEmpty() && !trimmed.startsWith("#") && trimmed.contains("=")) {
                    // Splitting at the first '=' keeps later '=' characters in the value, so a=b=c
                    // maps a to b=c; later duplicate keys overwrite earlier ones.
                    val parts = trimmed.split("=", limit = 2)
                    properties[parts[0]] = parts[1]
                }
            }
        } catch (e: IOException) {
            // ignore
        }
        return properties
    }

    private fun writeProperties(properties: Map<String, String>, propertiesFile: Path) {
        try {
            // Entries are joined with newlines and no trailing newline; values are written without
            // escaping.
            FileHelper.writeText(propertiesFile, properties.entries.joinToString("\n") { formatEntry(it) })
        } catch (e: IOException) {
            // ignore
        }
    }

    /** Returns the executable directory, or the current directory if unset. */
    @JvmStatic
    suspend fun resolveExecutableDirectory(): Path {
        val executable = resolveExecutable()
        return if (executable != null) Path(getBinaryDirectory(executable)) else Path(".")
    }

    /** Formats one property entry as `key=value`. */
    private fun formatEntry(entry: Map.Entry<String, String>): CharSequence {
        return entry.key + "=" + entry.value
    }

    /** Checks whether a configured ZendeNo executable resolves to an existing path. */
    @JvmStatic
    suspend fun hasExecutable(): Boolean {
        val executable = resolveExecutable() ?: return false
        return FileHelper.exists(Path(executable))
    }

    /** @return parent search paths from standard and user variables */
    private fun getSearchDirectories(): List<String> {
        val directories = mutableListOf<String>()
        if (isWindows()) {
            FileHelper.environmentVariable("PROGRAMFILES")?.let { directories.add(it) }
            FileHelper.environmentVariable("LOCALAPPDATA")?.let { directories.add(Path(it, "Programs").toString()) }
        } else if (isMacOs()) {
            directories.add("/Applications")
            // This branch runs only on macOS, so HOME is always the variable read here.
            val home = FileHelper.environmentVariable(if (isWindows()) "USERPROFILE" else "HOME")
            if (home != null) directories.add(Path(home, "Applications").toString())
        } else {
            directories.add("/opt")
        }
        // PATH entries are appended after the standard locations, so those are searched first.
        FileHelper.environmentVariable("PATH")?.let { directories.addAll(it.split(if (isWindows()) ";" else ":")) }

        return directories
    }
}
