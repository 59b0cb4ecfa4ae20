/*
 * Command that carries a process id; the private no-argument constructor sets it to 0.
 */
package com.zendeno.integrations.commands

@Serialize
class PidCommand(
        @Serialize
        val pid: Int
) : Command(null) {
    // Used when deserializing
    private constructor() : this(0)
}
