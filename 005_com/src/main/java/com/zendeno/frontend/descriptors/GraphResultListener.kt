/*
 * Receives two kinds of events from graph handling: the probe name before a probe graph is built,
 * and each finished graph with its request.
 */
package com.zendeno.frontend.descriptors

import com.zendeno.agent.io.ObjectReadable
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.integrations.commands.DataRequestCommand

interface GraphResultListener {
    fun onGraphResult(command: DataRequestCommand, source: Any?, region: ObjectReadable?, root: CallTreeNode2?)
    fun onProbeName(probeName: String)
}
