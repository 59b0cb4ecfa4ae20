package com.zendeno.integrations.agentpath

import com.zendeno.agent.AgentEnvironment

/**
 * The platform facts with which the IDE integrations pick native helper libraries and paths.
 */
object PathNormalizer {
    val isWindows: Boolean = AgentEnvironment.isWindows()

    val isLinux: Boolean = AgentEnvironment.isLinux()

    val isMacOs: Boolean = AgentEnvironment.isMacOS()

    /**
     * The musl builds are the ones for Alpine Linux, as for the agent library.
     */
    val isMusl: Boolean = isLinux && AgentEnvironment.isAlpine()
}
