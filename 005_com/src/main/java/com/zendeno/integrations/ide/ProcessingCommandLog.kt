/*
 * Message supplier that builds the processing text from the command's toString only when invoked,
 * not at construction.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Command

class ProcessingCommandLog(val command: Command) : () -> String {
    fun describe(): String {
        return "processing command $command"
    }
    
    override fun invoke(): String {
        return describe()
    }
}
