/*
 * Command carrying one process id, built with null for Command's argument.
 */
package com.zendeno.integrations.commands

@Serialize
class PidCommand(@Serialize val pid: Int): Command(null) {
    private constructor() : this(0)
}
