package com.zendeno.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class ZendeNoPlugin : Plugin<Project> {

    companion object {
        const val TASK_GROUP = "ZendeNo"
    }

    /**
     * The extension name "zendeno" must match the one InstallHelper looks up.
     */
    override fun apply(project: Project) {
        // create the container for configuration properties
        project.extensions.create("zendeno", ZendeNoExtension::class.java)

        // register the utility task that sets the agent path property
        project.tasks.register("setAgentPathProperty", SetAgentpathProperty::class.java)
    }
}
