/*
 * A profiler session that always reports itself running; its AttachNode panel receives the
 * project's next content index as the pid shown in its title.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.project.Project

class LocalProfilerSession(project: Project) : ProfilingRunSession(project) {
    override val panel = AttachNode(sessionName, computeNextContentIndex(project), this)

    override fun isRunning() = true
}
