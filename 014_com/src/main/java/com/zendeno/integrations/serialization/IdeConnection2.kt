/*
 * Contract for one end of a socket connection. It covers a handshake started from either side,
 * then writing and reading commands, plus building argument lists for a port and invalidating
 * cached class ids.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import java.net.Socket

interface IdeConnection2 {
    @Throws(Exception::class)
    fun initFromIDE(socket: Socket, capabilities : Capabilities) : Boolean
    @Throws(Exception::class, ConnectionInitException::class)
    fun initFromZendeNo(socket : Socket) : Capabilities?
    @Throws(Exception::class)
    fun writeCommand(command: Command)
    @Throws(Exception::class)
    fun readCommand() : Command?
    fun getZendeNoArguments(port : Int) : List<String>
    fun invalidateClassCache(ids : Collection<Long>)
}
