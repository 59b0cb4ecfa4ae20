/*
 * Base for a profiling session tied to a project, found by actions through a shared data key and
 * named from a process-wide counter. Subclasses supply running state, start, stop and display;
 * close marks it finished, so isActive reports false even while it still runs.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.idea.util.createDataKey
import java.util.concurrent.atomic.AtomicInteger

abstract class ProfilerSession(val project: Project) {
    val sessionName: String = nextId()
    private var finished = false
    /**
     * Captured once at construction, so isProjectDisposed reports the state at that moment unless
     * a subclass overrides it.
     */
    private val projectDisposed: Boolean = project.isDisposed
    var cpuConfiguration: GraphConfiguration.CpuConfiguration? = null

    abstract val model: FrontendPanel

    fun isActive(): Boolean {
        return isRunning() && !finished
    }

    abstract fun isRunning(): Boolean
    abstract fun startSession()
    abstract fun stopSession()
    abstract fun showInToolWindow(onShown: (() -> Unit)? = null)
    open fun activate() = onActivate()
    open fun onActivate() = Unit
    open fun isProjectDisposed(): Boolean {
        return projectDisposed
    }

    fun openToolWindow() {
        activateWindow(project)
    }

    fun close() {
        finished = true
        model.resetSelections()
    }

    companion object {
        val key: DataKey<ProfilerSession> = createDataKey<ProfilerSession>("zendenoSession")
        private val sessionCounter = AtomicInteger()

        /**
         * The atomic increment keeps names unique across threads; the first session gets "1", the
         * next "2".
         */
        fun nextId(): String {
            return sessionCounter.incrementAndGet().toString()
        }
    }
}
