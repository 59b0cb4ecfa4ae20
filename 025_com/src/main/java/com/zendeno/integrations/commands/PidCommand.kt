/*
 * Carries a process id as a command with no session id.
 */
package com.zendeno.integrations.commands

@Serialize
class PidCommand(

        @Serialize
        val pid: Int

) : Command(
        sessionId = null
) {

    private constructor() : this(0)
}
