package com.zendeno.core.comm.parameters

import com.zendeno.agent.io.ObjectReadable
import com.zendeno.core.heap2.ViewFilter

/**
 * Sets the view filter of the session; null or an empty filter clears it.
 */
class SetViewFilterParameters(var viewFilter: ViewFilter? = null) : ObjectReadable
