package com.zendeno.core.comm.parameters

import com.zendeno.agent.io.ObjectReadable

/**
 * A request whose only argument is a string, such as the name of a probe.
 */
class SingleStringParameters(var value: String = "") : ObjectReadable
