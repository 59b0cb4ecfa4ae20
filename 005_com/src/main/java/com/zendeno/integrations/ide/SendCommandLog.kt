/*
 * Message supplier that builds the send text from the command's toString each time it is invoked.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Command

class SendCommandLog(val command: Command) : () -> String {
    fun describe(): String {
        return "send command $command"
    }
    
    override fun invoke(): String {
        return describe()
    }
}
