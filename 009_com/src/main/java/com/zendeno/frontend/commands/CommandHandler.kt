package com.zendeno.frontend.commands

import com.zendeno.agent.probe.ProbeContext
import com.zendeno.core.heap.CallTreeNode
import com.zendeno.integrations.commands.DataRequestCommand

/**
 * Handles incoming messages from an IDE.
 */
interface CommandHandler
{
    
    /**
     * Handles a text message.
     */
    fun handleMessage(text: String)
    
    /**
     * Handles a command message.
     */
    fun handleCommand(command: DataRequestCommand, callId: Any?, context: ProbeContext, node: CallTreeNode)
    
}
