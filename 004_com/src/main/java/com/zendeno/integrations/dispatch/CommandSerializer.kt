package com.zendeno.integrations.dispatch

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command

import java.net.Socket

/**
 * The common interface for IDE and ZendeNo. Used to exchange commands between the IDE and ZendeNo.
 */
interface CommandSerializer {
    /**
     * Called when the connection with ZendeNo has been established. Sets up the serializers and sends the capabilities
     * to ZendeNo.
     */
    @Throws(Exception::class)
    fun initFromIDE(socket: Socket, capabilities: Capabilities) : Boolean

    /**
     * Called when the connection with the IDE has been established.
     */
    @Throws(Exception::class, SerializerException::class)
    fun initFromZendeNo(socket: Socket): Capabilities

    /**
     * Writes a single simple type command to the IDE.
     */
    @Throws(Exception::class)
    fun writeCommand(command: Command)

    /**
     * Reads a single simple type command from ZendeNo.
     */
    @Throws(Exception::class)
    fun readCommand(): Command?

    /**
     * Returns the ZendeNo arguments that must be used on ZendeNo startup for being able to talk with the IDE.
     * The port is dynamically assigned for every session and must be passed in to generate the arguments.
     */
    fun getZendeNoArguments(port: Int): List<String>

    /**
     * Clears the "communicated" state of class descriptors so that they are sent again
     */
    fun invalidateClassCache(ids: Collection<Long>)
}
