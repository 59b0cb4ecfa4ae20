package com.zendeno.integrations.util

import com.zendeno.integrations.exists
import com.zendeno.integrations.getDataDirectory
import com.zendeno.integrations.getEnvironmentVariable
import com.zendeno.integrations.getPreferenceBoolean
import com.zendeno.integrations.getPreferenceString
import com.zendeno.integrations.isDirectory
import com.zendeno.integrations.isRegularFile
import com.zendeno.integrations.readLines
import com.zendeno.integrations.setPreferenceBoolean
import com.zendeno.integrations.writeText
import java.io.IOException
import kotlinx.io.files.Path

/** Locates the ZendeNo executable by searching system directories and reading the ZendeNo preferences. */
object InstallationFinder {
    const val PROPERTIES_FILE_NAME = "zendeno.properties"
    const val EXECUTABLE_PROPERTY_KEY = "zendenoExecutable"
    const val TIMESTAMP_KEY = "timestamp"
    const val INSTALLATION_REGISTRY_PATH = "/com/zendeno/installation"
    const val FORCE_UPDATE_KEY = "forceUpdate"
    const val EXECUTABLE_KEY = "executable"

    @Volatile
    private var executableProvider: (() -> String?)? = null

    /** Overrides the executable resolution entirely. The provider is called instead of the normal lookup chain. */
    @JvmStatic
    fun setExecutableProvider(provider: (() -> String?)?) {
        executableProvider = provider
    }

    /** Writes a key-value pair to the well-known properties file. */
    @JvmStatic
    fun writeProperty(key: String, value: String) {
        storeProperty(PROPERTIES_FILE_NAME, key, value)
    }

    /** Reads a value from the well-known properties file. */
    @JvmStatic
    fun readProperty(key: String): String? {
        return lookupProperty(PROPERTIES_FILE_NAME, key)
    }

    /** Persists the executable path in the well-known properties file. */
    @JvmStatic
    fun saveExecutable(path: String) {
        writeProperty(EXECUTABLE_PROPERTY_KEY, path)
    }

    /** Resolves the executable path. Uses the custom provider if set, otherwise checks properties and the preferences. */
    @JvmStatic
    suspend fun findExecutable(): String? {
        // A provider that is set always wins, including when it returns null; properties and
        // preferences are not read then.
        executableProvider?.let { return it() }

        val fromProperties = readProperty(EXECUTABLE_PROPERTY_KEY)
        val resolved = resolveExecutable(fromProperties)

        // The resolved path is written back only when it differs from the stored value, so
        // repeated lookups do not rewrite the file.
        if (resolved != null && fromProperties != resolved) {
            saveExecutable(resolved)
        }

        return resolved
    }

    /** Reads the executable path from the `/com/zendeno/installation` preferences node. Clears the force-update flag if it is set. */
    private suspend fun resolveExecutable(fallback: String?): String? {
        val forceUpdate = getPreferenceBoolean(INSTALLATION_REGISTRY_PATH, FORCE_UPDATE_KEY, false)

        if (forceUpdate) {
            // The flag is cleared as soon as it is read, so it affects a single resolution only.
            setPreferenceBoolean(INSTALLATION_REGISTRY_PATH, FORCE_UPDATE_KEY, false)
        }

        val executablePath = getPreferenceString(INSTALLATION_REGISTRY_PATH, EXECUTABLE_KEY, "")

        return when {
            // An empty preference keeps the stored value. A non-empty one replaces it only when
            // force-update is set or nothing usable is stored. Example: stored "/a", preference
            // "/b", no flag gives "/a".
            executablePath.isEmpty() -> fallback
            forceUpdate || fallback.isNullOrEmpty() -> executablePath
            else -> fallback
        }
    }

    /** Checks whether the given JDK home directory contains a valid `bin/java` executable. */
    @JvmStatic
    fun isValidJdkHome(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false

        val jdkHome = Path(path)
        if (!exists(jdkHome)) return false

        val binDir = Path(jdkHome, "bin")
        if (!exists(binDir)) return false

        val executableName = if (isWindows()) "java.exe" else "java"

        return exists(Path(binDir, executableName))
    }

    /** Returns `true` if [path] equals the platform-specific ZendeNo executable name. */
    @JvmStatic
    fun isProductExecutable(path: String): Boolean = path == getExecutableName()

    /** Returns `true` if ZendeNo is installed on this system. */
    @JvmStatic
    suspend fun isZendeNoInstalled(): Boolean {
        val executable = findExecutable()
        return executable != null && exists(Path(executable))
    }

    /** Returns the installation directory, derived from the found executable path. */
    @JvmStatic
    suspend fun findInstallationDirectory(): Path {
        val executable = findExecutable()
        return if (executable != null) Path(getInstallDirectory(executable)) else Path(".")
    }

    /** Searches common installation directories and the system PATH for the ZendeNo executable. */
    @JvmStatic
    fun findInstallation(): String? {
        val visitedDirectories = mutableSetOf<Path>()
        // On macOS the bundle itself is the target; elsewhere the path nests under a versioned
        // directory inside each searched directory.
        val relativeExecutablePath = if (isMacOs()) "ZendeNo.app" else "zendeno15/bin/${getExecutableName()}"

        for (searchRoot in getSearchRoots()) {
            // Walks from each root up through its parents and stops at a directory already
            // checked, so shared ancestors of several roots are probed once.
            generateSequence(Path(searchRoot)) { it.parent }
                .takeWhile { it !in visitedDirectories }
                .forEach { directory ->
                    val candidate = Path(directory, relativeExecutablePath)

                    if (exists(candidate)) {
                        return candidate.toString()
                    }

                    visitedDirectories.add(directory)
                }
        }

        return null
    }

    /** Derives the installation directory from the executable path. */
    @JvmStatic
    fun getInstallDirectory(path: String): String {
        val result = if (isMacOs()) {
            // Throws if the path has no parent, for example a bare file name on macOS.
            val macOsDirectory = Path(path).parent!!

            if (!isDirectory(Path(macOsDirectory, "macos"))) {
                if (path.endsWith(".app")) {
                    Path(path, "Contents/Resources/app/bin")
                } else {
                    val baseDirectory = Path(path).parent

                    if (baseDirectory != null) {
                        // Steps past a "macos" directory, so ".../X/macos/zendeno" gives
                        // ".../X".
                        val directoryMac = if (baseDirectory.name == "macos") baseDirectory else null
                        directoryMac?.parent ?: Path(path).parent
                    } else {
                        Path(path).parent
                    }
                }
            } else {
                Path(path).parent
            }
        } else {
            Path(path).parent
        }

        return result?.toString() ?: "."
    }

    /** Returns `true` if running on Windows. */
    @JvmStatic
    fun isWindows() = com.zendeno.integrations.isWindows

    /** Returns `true` if running on macOS. */
    @JvmStatic
    fun isMacOs() = com.zendeno.integrations.isMac

    /** Returns `true` if running on Linux. */
    @JvmStatic
    fun isLinux() = com.zendeno.integrations.isLinux

    /** Returns `true` if running on Alpine Linux (detected via the presence of `/etc/alpine-release`). */
    @JvmStatic
    fun isAlpineLinux(): Boolean = isLinux() && isRegularFile(Path("/etc/alpine-release"))

    /** Returns the platform-specific ZendeNo executable name. */
    @JvmStatic
    fun getExecutableName(): String = when {
        isWindows() -> "zendeno.exe"
        isMacOs() -> "ZendeNo.app"
        else -> "zendeno"
    }

    private fun getSearchRoots(): List<String> = buildList {
        if (isWindows()) {
            getEnvironmentVariable("PROGRAMFILES")?.let { add(it) }
            getEnvironmentVariable("LOCALAPPDATA")?.let { add(Path(it, "Programs").toString()) }
        } else if (isMacOs()) {
            add("/Applications")
            // This branch runs only on macOS, so the HOME variable is always the one used.
            getEnvironmentVariable(if (isWindows()) "USERPROFILE" else "HOME")?.let { add(Path(it, "Applications").toString()) }
        } else {
            add("/opt")
        }

        // PATH entries come after the platform roots, so the fixed locations are probed first.
        getEnvironmentVariable("PATH")?.let { path ->
            addAll(path.split(if (isWindows()) ";" else ":"))
        }
    }

    /** Adds parts to a list, handling quoted arguments that may contain spaces. */
    @JvmStatic
    fun parseArguments(list: MutableList<String>, value: String) {
        var inQuotes = false
        val temp = StringBuilder()

        for (char in value) {
            when (char) {
                '"' -> {
                    // A closing quote ends the current token even without a following space; an
                    // empty pair of quotes adds nothing. Example: a "b c" d gives [a, b c, d].
                    if (inQuotes && temp.isNotEmpty()) {
                        list.add(temp.toString())
                        temp.clear()
                    }

                    inQuotes = !inQuotes
                }

                ' ' -> {
                    // Outside quotes, runs of spaces only split tokens and never produce empty
                    // entries.
                    if (inQuotes) {
                        temp.append(' ')
                    } else if (temp.isNotEmpty()) {
                        list.add(temp.toString())
                        temp.clear()
                    }
                }

                else -> {
                    temp.append(char)
                }
            }
        }

        if (temp.isNotEmpty()) {
            list.add(temp.toString())
        }
    }

    private fun lookupProperty(fileName: String, key: String): String? {
        val propertiesFile = findPropertiesFile(fileName)

        return propertiesFile?.let { loadProperties(it)[key] }
    }

    private fun findPropertiesFile(fileName: String): Path? {
        // Searches the data directory first, then each parent, and uses the nearest existing file.
        return generateSequence(getDataDirectory()) { it.parent }
            .map { Path(it, fileName) }
            .firstOrNull { exists(it) }
    }

    private fun storeProperty(fileName: String, key: String, value: String) {
        // With no existing file, a new one is created in the data directory itself.
        val propertiesFile = findPropertiesFile(fileName) ?: Path(getDataDirectory(), fileName)

        val existingProperties = loadProperties(propertiesFile).toMutableMap()
        existingProperties[key] = value

        saveProperties(existingProperties, propertiesFile)
    }

    fun loadProperties(path: Path): Map<String, String> = try {
        readLines(path).mapNotNull { line ->
            val trimmed = line.trim()

            // Lines without '=' and comment lines are dropped; a later duplicate key overwrites an
            // earlier one.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || '=' !in trimmed) {
                null
            } else {
                // Splits only at the first '=', so values may contain '='. Keys and values are not
                // trimmed around it.
                val parts = trimmed.split("=", limit = 2)

                parts[0] to parts[1]
            }
        }.toMap()
    } catch (_: IOException) {
        // An unreadable or missing file reads as having no properties.
        emptyMap()
    }

    private fun saveProperties(properties: Map<String, String>, propertiesFile: Path) {
        try {
            // Entries are rewritten without the comments and skipped lines that were in the
            // original file.
            writeText(propertiesFile, properties.entries.joinToString("\n") { "${it.key}=${it.value}" })
        } catch (_: IOException) {
            // ignore write failures
        }
    }
}
