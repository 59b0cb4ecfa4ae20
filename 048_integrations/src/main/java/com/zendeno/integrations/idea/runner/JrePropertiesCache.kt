/*
 * Caches JVM details per JDK home directory and persists them as a JreSettingsList. On a lookup
 * miss, it creates an entry and fills it through JreSettingsUpdater. On the dispatch thread this
 * goes through a queued JreDetectTask; otherwise it runs directly. Loaded state is merged into the
 * same map.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.zendeno.annotations.PluginComponent
import com.zendeno.integrations.idea.logThrowable
import java.io.File
import java.util.LinkedHashMap

@State(
    name = "JrePropertiesCache",
    storages = [Storage("zendeno.xml")]
)
@PluginComponent
class JrePropertiesCache : PersistentStateComponent<JreSettingsList> {
    /**
     * Keyed by the home directory string exactly as passed. Insertion order is kept, so saved
     * state lists JREs in first-lookup order.
     */
    private val cache = LinkedHashMap<String, JreSettings>()
    fun getJreInfo(homeDir: String, project: Project): JreSettings {
        var info = cache[homeDir]
        if (info == null) {
            info = JreSettings()
            info.homeDir = homeDir
            val updater = JreSettingsUpdater(this, homeDir, project)
            val application = ApplicationManager.getApplication()
            // Running the JVM must not block the UI thread, so use a background task there
            if (application.isDispatchThread) {
                JreDetectTask(
                    info,
                    updater,
                    project,
                    "Determining JRE version",
                    true,
                    this,
                    homeDir,
                    project
                ).queue()
            } else {
                updater.updateProperties(info, homeDir)
            }

            // The entry is cached right after detection is started or run, so repeat lookups for
            // this home reuse the same object.
            cache[homeDir] = info
        }
        return info
    }

    // Tries the bundled jre/bin/java first, then falls back to bin/java
    internal fun readVersionOutput(homeDir: String): List<String> {
        // NONE passes no parent environment to the child process.
        val line = GeneralCommandLine().withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.NONE)
        line.exePath = File(homeDir, "jre" + File.separator + "bin" + File.separator + "java").absolutePath
        line.addParameter("-version")
        return try {
            val out =
                ExecUtil.execAndGetOutput(line)
            // java -version writes its text to stderr, so stderr lines are returned, not stdout.
            out.stderrLines
        } catch (ex: ExecutionException) {
            line.exePath = File(homeDir, "bin" + File.separator + "java").absolutePath
            try {
                val out = ExecUtil.execAndGetOutput(line)
                out.stderrLines
            } catch (ex2: ExecutionException) {
                // Both failures are logged only once the bin/java fallback also fails, and the
                // caller then gets an empty list.
                logThrowable(ex)
                logThrowable(ex2)
                emptyList()
            }
        }
    }

    override fun getState(): JreSettingsList {
        return createState()
    }

    fun createState(): JreSettingsList {
        val list = JreSettingsList()
        // Fresh list of the current entries, so the map itself is not handed out; an empty cache
        // gives an empty list.
        list.jres.addAll(cache.values)
        return list
    }

    fun restoreState(state: JreSettingsList) {
        // Merge by homeDir: matching keys are replaced and other cached entries stay. Among
        // duplicate homeDirs in the state, the last one wins.
        state.jres.forEach { info ->
            cache[info.homeDir] = info
        }
    }

    override fun loadState(state: JreSettingsList) {
        restoreState(state)
    }

    companion object {
        val instance: JrePropertiesCache
            get() = ServiceManager.getService(JrePropertiesCache::class.java)
    }
}
